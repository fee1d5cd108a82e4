package com.zentatec.forevermapng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.RecentsActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    @Test
    public void shakeTakesACaptureOnlyWhileTheSettingAttachesTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ApplicationPreferences prefs = ((ForeverMapApplication) app).getApplicationPreferences();
        prefs.setPreference("allowScreenCaptures", true);
        prefs.savePreferences();

        ActivityController<RecentsActivity> screen = Robolectric.buildActivity(RecentsActivity.class).setup();
        File folder = new File(ForeverMapUtils.getApplicationFolderPath(app), "ScreenCaptures");
        Sensor accelerometer = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEvent calm = SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, SensorManager.GRAVITY_EARTH }).build();
        sensors.sendSensorEventToListeners(calm);
        assertNull(folder.list());

        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] { 40, 0, SensorManager.GRAVITY_EARTH }).build();
        sensors.sendSensorEventToListeners(shake);
        assertEquals(1, folder.list().length);

        screen.pause();
        sensors.sendSensorEventToListeners(shake);
        assertEquals(1, folder.list().length);
    }
}
