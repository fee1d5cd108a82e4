package com.zentatec.forevermapng.util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpMessage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

/**
 * Device checks, the application's folders (all under the chosen maps storage) and small conversions.
 */
public class ForeverMapUtils {

    private static final List<String> NOOK_MODELS = Arrays.asList("BNTV250", "BNTV250A", "BNRV200", "BNTV400", "BNTV600", "NOOKcolor");

    public static boolean isNookDevice() {
        return NOOK_MODELS.contains(Build.MODEL);
    }

    public static boolean isGoogleDevice() {
        return !isNookDevice() && !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static ApplicationPreferences prefs(Context context) {
        return ((ForeverMapApplication) context.getApplicationContext()).getApplicationPreferences();
    }

    /** The application's folder on the chosen storage ("currentMapStoragePath"), else in the internal files. */
    public static String getApplicationFolderPath(Context context) {
        String path = prefs(context).getStringPreference("currentMapStoragePath");
        return path.length() > 0 ? path : new File(context.getFilesDir(), "ForeverMap").getPath();
    }

    public static String getFirstMapsFolderPath(Context context) {
        return getApplicationFolderPath(context) + "/Maps/";
    }

    public static String getCommonFilesPath(Context context) {
        return getApplicationFolderPath(context) + "/Common/";
    }

    /** The map style folder: the "mapStyles" style, or the night style at night when "autoNight" is on. */
    public static String getStylesFilesPath(Context context) {
        ApplicationPreferences p = prefs(context);
        String style = p.getStringPreference("mapStyles");
        if (p.getBooleanPreference("autoNight")) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            style = hour < 6 || hour >= 20 ? "1" : "0";
        }
        return getCommonFilesPath(context) + "Styles/" + style + "/";
    }

    /** The style file in the styles folder: the one chosen in the debug settings, else "style.json". */
    public static String getCurrentStyleFile(Context context) {
        String chosen = prefs(context).getStringPreference("deviceTypeChoosen");
        return chosen.length() > 0 ? chosen : "style.json";
    }

    /** The renderer's device class by screen density: 0 up to mdpi, 1 hdpi, 2 xhdpi and up. */
    public static int getDeviceType(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return density < 1.5f ? 0 : density < 2f ? 1 : 2;
    }

    /** The map data cache limit in bytes: "mapMaxCacheSize" indexes max_mapcache_array (MB). */
    public static long getMapDataCacheLimit(Context context) {
        int[] sizes = context.getResources().getIntArray(R.array.max_mapcache_array);
        return sizes[prefs(context).getIntPreference("mapMaxCacheSize")] * 1024L * 1024L;
    }

    public static String getConfigAdvisorFolderPath(Context context) {
        return getApplicationFolderPath(context) + "/Advisor/";
    }

    /** The voice files of the selected language. */
    public static String getAdvisorFolderPath(Context context) {
        return getConfigAdvisorFolderPath(context) + "Languages/" + prefs(context).getStringPreference("selectedLanguage") + "/";
    }

    public static String getVisualAdvisorFolderPath(Context context) {
        return getConfigAdvisorFolderPath(context) + "Visual/";
    }

    public static String getMapCachePath(Context context) {
        return getApplicationFolderPath(context) + "/Cache/";
    }

    public static String getTemporaryPathForDownloadingResource(Context context) {
        return getApplicationFolderPath(context) + "/Temp/";
    }

    public static String getMapsXmlPath(Context context) {
        return getApplicationFolderPath(context) + "/Maps.xml";
    }

    public static String getOldDataDirectoryPath(Context context) {
        return context.getFilesDir().getPath();
    }

    private static File locatingCache(Context context) {
        return new File(context.getFilesDir(), "LocatingCache");
    }

    /** Deletes the map cache files older than the given number of days (0: all). */
    public static void deleteCacheFiles(Context context, int olderThanDays) {
        File[] files = new File(getMapCachePath(context)).listFiles();
        long limit = System.currentTimeMillis() - olderThanDays * 86400000L;
        if (files != null) {
            for (File file : files) {
                if (olderThanDays == 0 || file.lastModified() < limit) {
                    FileUtils.deleteFile(file);
                }
            }
        }
    }

    public static long getLocatingCacheSize(Context context) {
        return FileUtils.getSize(locatingCache(context));
    }

    public static void clearLocatingCache(Context context) {
        FileUtils.deleteFile(locatingCache(context));
    }

    /** The storage roots the maps can be kept on: the internal files, then the external storage. */
    public static String[] availableStorageChecking() {
        return new String[] { BaseActivity.currentActivity.getFilesDir().getPath(), Environment.getExternalStorageDirectory().getPath() };
    }

    /** The device id shown in the settings and sent to the servers: made once, then kept in "deviceID". */
    public static String getUserId() {
        ApplicationPreferences p = prefs(BaseActivity.currentActivity);
        String id = p.getStringPreference("deviceID");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            p.setPreference("deviceID", id);
            p.savePreferences();
        }
        return id;
    }

    /** Names the app to the FCD-aware servers. */
    public static void addFCDHeaderToRequest(HttpMessage request) {
        request.addHeader("FCD-Account", "Android.FMNav");
    }

    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logging.writeLog("ForeverMapUtils", "No network interface: " + e, 2);
        }
        return null;
    }

    /** 1 (onboard) when the app is offline, else 2 (hybrid). */
    public static int getRouteSystem() {
        return NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity) ? 2 : 1;
    }

    /** The app's version name from its package, e.g. "3.0". */
    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCurrentLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static int[] convertIntegers(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static double[] convertDoubles(List<Double> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static double getDisplaySizeInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
    }

    public static float dipToPix(int dip, Context context) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /** The settings the old application's data (OldData.xml) may bring over. */
    public static final List<String> preferencesThatNeedToBeSaved = Arrays.asList("distanceUnit", "timeFormat",
            "mapStyles", "selectedLanguage", "routeProfile", "avoidHighways", "avoidTollRoads", "mapDisplayInNavigation",
            "zoomButtons", "turnableMap", "autoNight", "scale", "displayFullscreen", "allowScreenCaptures",
            "allowScreenTimeout", "audioOutput", "outOfTown", "inTown", "FCDEnabled");
}
