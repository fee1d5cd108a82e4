/*
 * Turns strong accelerometer readings into PNG screen captures of one attached activity. The
 * single shared instance from getInstance registers with that activity's SensorManager in
 * attachActivity and unregisters in detachActivity. For each reading, onSensorChanged checks how
 * far the acceleration is from gravity and how long it has been since the last capture. When both
 * pass, takeScreenCapture draws the window into a bitmap and writes it under the application
 * folder.
 */
package com.zentatec.forevermapng.util;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.Toast;

import com.zentatec.forevermapng.R;

/**
 * Takes a screen capture of the attached activity when the device is shaken (the
 * "allowScreenCaptures" setting attaches it). Captures go to the application folder's
 * ScreenCaptures/.
 */
public class ShakeListener implements SensorEventListener {

    /** Acceleration (besides gravity) that counts as a shake, in m/s². */
    private static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;

    /**
     * Minimum gap between two captures, so one shake whose several readings all cross the
     * threshold saves only one file.
     */
    private static final long MIN_INTERVAL_MS = 1500;

    private static ShakeListener instance;

    private Activity activity;

    private long lastCapture;

    public static synchronized ShakeListener getInstance() {
        if (instance == null) {
            instance = new ShakeListener();
        }
        return instance;
    }

    /**
     * Detaching first unregisters from any previous activity, so re-attaching never leaves the
     * listener registered twice or holding the old activity.
     */
    public void attachActivity(Activity newActivity) {
        detachActivity();
        activity = newActivity;
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void detachActivity() {
        if (activity != null) {
            ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            activity = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Total magnitude minus gravity. A device at rest reads about 9.81 and gives a force near
        // 0, while a reading of 40 m/s² gives about 30.2, above the threshold of about 24.5.
        double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        long now = System.currentTimeMillis();
        // The activity check skips readings that arrive while nothing is attached.
        if (activity != null && force > SHAKE_THRESHOLD && now - lastCapture > MIN_INTERVAL_MS) {
            // The time is stored before capturing, so a failed capture still starts the 1.5 s
            // pause.
            lastCapture = now;
            takeScreenCapture();
        }
    }

    /** Draws the activity's window into a PNG. */
    private void takeScreenCapture() {
        View root = activity.getWindow().getDecorView().getRootView();
        File folder = new File(ForeverMapUtils.getApplicationFolderPath(activity), "ScreenCaptures");
        File file = new File(folder, "capture_" + System.currentTimeMillis() + ".png");
        try {
            folder.mkdirs();
            // Math.max(1, …) keeps both sizes positive before the view is laid out, since
            // createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(activity, activity.getString(R.string.screen_capture_saved, file.getPath()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure while making the folder, drawing or writing is only logged at level 2
            // (error), and no toast is shown.
            Logging.writeLog("ShakeListener", "Screen capture failed: " + e, 2);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
