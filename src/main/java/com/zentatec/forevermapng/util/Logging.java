package com.zentatec.forevermapng.util;

import android.util.Log;

/**
 * Writes the application's log lines. Levels: 0 debug, 1 warning, 2 error, 3 information.
 */
public class Logging {

    private static final int[] PRIORITIES = { Log.DEBUG, Log.WARN, Log.ERROR, Log.INFO };

    public static void writeLog(String tag, String message, int level) {
        Log.println(PRIORITIES[level], tag, String.valueOf(message));
    }
}
