package com.zentatec.fcd;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.NetworkUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class used to generate FCD traces using the native fcd library
 * 
 */
public class FCDTripRecorder {

    /**
     * Tag for every log line this class writes.
     */
    public final static String LOG_TAG = "FCDRecorder";

    // JNI thingie to load the fcd library
    static {
        // Runs when the class is first used, so the native library is loaded before any native
        // method below can be called; if it cannot be loaded, class initialization fails.
        System.loadLibrary("fcd");
    }

    /**
     * Created by the first getInstance call; until then hasInstance returns false.
     */
    private static FCDTripRecorder instance = null;

    /**
     * True from the first GPS fix after startFCD until stopFCD or the GPS provider is disabled.
     */
    public static boolean isFCDStarted;

    private LocationListener locationListener;

    private LocationManager locationManager;

    /**
     * Set true by startFCD and false once a running trip is stopped, so a fix still queued after
     * stopping cannot start a new trip.
     */
    private boolean startAllowed;

    /**
     * Holds "-" while no trip is running, otherwise the id last read from the native side.
     */
    private String currentFCDTripId;

    public static String lastFinishedTripId;

    // private constructor -> singleton
    private FCDTripRecorder() {
        currentFCDTripId = "-";
        startAllowed = true;
    }

    /**
     * Get the running instance of FCDTripRecorder
     * 
     * @return FCDTripRecorder instance
     */
    public static FCDTripRecorder getInstance() {
        // Only the first call configures the native side: debug off, and onboard mode on exactly
        // when the app is not online.
        if (instance == null) {
            Logging.writeLog(LOG_TAG, "FCD: initialized FCDTripRecorder", 0);

            instance = new FCDTripRecorder();
            instance.setdebug(false);
            instance.setonboardmode(!NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity));
        }
        return instance;
    }

    /**
     * Check if there is an instance running
     * 
     * @return true if instance is created, else false
     */
    public static boolean hasInstance() {
        return (instance != null);
    }

    /**
     * Used to set the onboard mode during runtime
     * 
     * @param isOnboardMode
     */
    public void setOnboardMode(boolean isOnboardMode) {
        // Lets the onboard mode follow connectivity changes after the first getInstance call.
        setonboardmode(isOnboardMode);
    }

    /**
     * Check if GPS is enabled
     * 
     * @param context
     * @return true if the GPS provider is among the allowed location providers
     */
    private static boolean isGPSEnabled(Context context) {
        // A null setting is treated as empty, so GPS then counts as disabled.
        String allowedLocationProviders = Settings.System.getString(context.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
        if (allowedLocationProviders == null) {
            allowedLocationProviders = "";
        }

        // A substring match on the provider list.
        return allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Start the FCD recording
     * 
     * @param context
     */
    @SuppressWarnings("deprecation")
    public void startFCD(final Context context) {
        // set app-specific metadata
        setfcdaccountkey("Android.FMNav", ForeverMapUtils.getCurrentAppVersion(BaseActivity.currentActivity));

        // obtain the needed parameters in order to start the FCD native part
        final String deviceName = Build.MANUFACTURER;
        final String deviceModel = Build.MODEL;
        final String osVersion = Build.VERSION.RELEASE;
        final String localCode = Locale.getDefault().getLanguage();
        final String logPath = context.getFilesDir().getPath() + "/";

        // Drops the listener of any earlier start, so repeated starts never leave two listeners
        // registered.
        removeGPSListener();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Allows a new trip again after a previous stopFCD blocked it.
        startAllowed = true;
        // No trip starts here; the native trip begins on the first fix this listener receives.
        locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                // Losing GPS ends the trip and unregisters this listener, so fixes stop until
                // startFCD is called again.
                stopFCD();
                isFCDStarted = false;
            }

            @Override
            public void onLocationChanged(Location location) {
                // Only the first fix of a trip starts the native recording; later fixes only add
                // positions.
                if (!isFCDStarted && startAllowed) {
                    isFCDStarted = true;

                    Logging.writeLog(LOG_TAG, "FCD: started trip", 0);
                    // The device id includes a timestamp, so it is computed anew for each trip.
                    startfcd(deviceName, deviceModel, osVersion, getDeviceId(context), localCode, logPath);
                }
                Logging.writeLog(LOG_TAG, "FCD: new gps pos: " + gettripid() + " - (" + location.getLatitude() + ", "
                        + location.getLongitude() + ")", 0);

                // The trip id is refreshed on every fix, and the navigation screen is told to show
                // it.
                currentFCDTripId = gettripid();
                NavigationWorkflow.getInstance().updateFCDTripIdField();
                // Longitude goes in as x and latitude as y; bearing and accuracy are truncated, so
                // 12.9 m becomes 12.
                addgpsposition((float) location.getLongitude(), (float) location.getLatitude(), (int) location.getBearing(),
                        (int) location.getAccuracy());
            }
        };
        // When GPS is off, the listener is never registered and no trip can start from this call.
        if (isGPSEnabled(context)) {
            // A minimum time and distance of 0 deliver every fix.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * Stopping the FCD recording
     */
    public void stopFCD() {
        // The native trip is ended only if one was started, but the listener is removed either
        // way.
        if (isFCDStarted) {
            isFCDStarted = false;

            Logging.writeLog(LOG_TAG, "FCD: stopfcd", 0);

            stopfcd();
            // The finished trip's id is kept for the route rating (SendRatingTask).
            lastFinishedTripId = currentFCDTripId;
            currentFCDTripId = "-";
            NavigationWorkflow.getInstance().updateFCDTripIdField();
            // Blocks late fixes from starting a trip until the next startFCD.
            startAllowed = false;
        }
        removeGPSListener();
    }

    /**
     * Remove gps listener on exit and stop
     */
    public void removeGPSListener() {
        // Nulling the manager makes later calls do nothing until startFCD sets it again.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    /**
     * Get the current FCD Trip Id
     */
    public String getCurrentFCDTripId() {
        return currentFCDTripId;
    }

    /**
     * Gets the device identifier (MD5 hash of the MAC address and the current timestamp)
     * 
     * @param context
     * @return the hex encoded hash
     */
    private String getDeviceId(Context context) {
        // The id is the MD5 of the MAC address followed by a second-resolution timestamp, as hex.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String timestamp = sdf.format(new Date());
        macAddress += timestamp;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Every byte of the text is hashed, also where the date has multi-byte digits.
        messageDigest.update(macAddress.getBytes());
        // Signum 1 keeps the value positive, so there is no minus sign. Leading zero digits are
        // dropped, so the result can be shorter than 32 characters.
        return new BigInteger(1, messageDigest.digest()).toString(16);
    }

    /*
     * native fcd bindings -> start
     */

    private native void startfcd(String deviceName, String deviceModel, String osVersion, String deviceId, String localCode,
            String logPath);

    private native void stopfcd();

    public native void setdebug(boolean enabled);

    public native void setonboardmode(boolean isOnboardMode);

    public native String gettripid();

    /**
     * Receives longitude as x and latitude as y, in that order.
     */
    private native void addgpsposition(float x, float y, int angle, int accuracy);

    public native void setfcdaccountkey(String pointsOfOrigin, String AppVersion);

    /*
     * native fcd bindings -> end
     */

}
