/*
 * Answers three connectivity questions from a Context: the user's online setting read from the
 * application preferences, whether the active network is connected, and whether Wi-Fi is switched
 * on. Each call reads the current state and nothing is cached.
 */
package com.zentatec.forevermapng.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zentatec.forevermapng.application.ForeverMapApplication;

/** The app's online setting and the device's connections. */
public class NetworkUtils {

    /** The user's online/offline setting ("networkConnectivityStatusEnabled"). */
    public static boolean isApplicationInOnlineStatus(Context context) {
        // The cast means the Context must belong to a ForeverMapApplication, or a
        // ClassCastException is thrown.
        return ((ForeverMapApplication) context.getApplicationContext()).getApplicationPreferences()
                .getBooleanPreference("networkConnectivityStatusEnabled");
    }

    public static boolean isInternetAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable instead of
        // throwing.
        return info != null && info.isConnected();
    }

    public static boolean isWiFiEnabled(Context context) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }
}
