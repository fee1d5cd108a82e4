package com.zentatec.forevermapng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import android.content.Context;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;

/**
 * Distances and their display units after "distanceUnit": "0" km/m, "1" mi/ft, else mi/yd. The
 * small unit is used up to 1000 of it.
 */
public class ComputingDistance {

    public static double METERSTOFEET = 3.2808399;

    private static final double METERS_PER_MILE = 1609.344;

    private static final double EARTH_RADIUS = 6371000;

    /** Great-circle distance in metres between two points given as longitude, latitude. */
    public static double distanceBetween(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static double distanceInFeet(double meters) {
        return meters * METERSTOFEET;
    }

    private static String distanceUnit(Context context) {
        return ((ForeverMapApplication) context.getApplicationContext()).getApplicationPreferences().getStringPreference("distanceUnit");
    }

    /** The distance in the unit getUnitByDistance gives. */
    private static double valueInUnit(double meters, Context context) {
        String unit = distanceUnit(context);
        if (unit.equals("0")) {
            return meters <= 1000 ? meters : meters / 1000;
        }
        double small = unit.equals("1") ? distanceInFeet(meters) : distanceInFeet(meters) / 3;
        return small <= 1000 ? small : meters / METERS_PER_MILE;
    }

    public static String getUnitByDistance(double meters, Context context) {
        String unit = distanceUnit(context);
        if (unit.equals("0")) {
            return context.getString(meters <= 1000 ? R.string.meters_label : R.string.km_label);
        }
        double small = unit.equals("1") ? distanceInFeet(meters) : distanceInFeet(meters) / 3;
        return context.getString(small > 1000 ? R.string.mi_label : unit.equals("1") ? R.string.feet_label : R.string.yards_label);
    }

    /** The distance in its display unit, formatted with the pattern (whole numbers when null), '.' decimals. */
    public static String getDistanceByUnit(double meters, Context context, String pattern) {
        return new DecimalFormat(pattern == null ? "0" : pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(valueInUnit(meters, context));
    }
}
