package com.zentatec.forevermapng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import android.graphics.Paint;

/** Text formatting helpers. */
public class StringUtils {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /** A byte count as text, e.g. "12.3 MB". */
    public static String convertBytesToStringRepresentation(double bytes) {
        int unit = 0;
        while (bytes >= 1024 && unit < UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(bytes) + " " + UNITS[unit];
    }

    public static double roundDecimals(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /**
     * Cuts text[0] to what fits in maxWidth together with "...": [0] the part that fits, [1] the
     * rest (null when nothing was cut).
     */
    public static String[] doWrapping(String[] text, float maxWidth, Paint paint) {
        String whole = text[0];
        if (paint.measureText(whole) <= maxWidth) {
            return new String[] { whole, null };
        }
        int end = whole.length();
        while (end > 0 && paint.measureText(whole.substring(0, end) + "...") > maxWidth) {
            end--;
        }
        return new String[] { whole.substring(0, end), whole.substring(end) };
    }
}
