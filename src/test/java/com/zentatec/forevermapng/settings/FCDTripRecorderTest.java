/*
 * Robolectric test of the FCD trip recorder singleton, fed simulated GPS fixes through the map
 * screen's location manager. Starting FCD opens a trip at the first fix, and later fixes keep its
 * id. Stopping resets the current id to "-" while keeping the old id as the last finished trip.
 * The recorder's started flag and last finished id are static fields, shared by everything in the
 * process.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class FCDTripRecorderTest {

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current time.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aTripStartsAtTheFirstFixAndStopKeepsItsId() {
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        // Lists both network and gps as allowed providers in the deprecated system setting before
        // FCD starts.
        Settings.System.putString(map.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);

        FCDTripRecorder recorder = FCDTripRecorder.getInstance();
        recorder.startFCD(map);
        shadowOf(locationManager).simulateLocation(fix(52.52, 13.40));
        // Runs the work the simulated fix queued on the main looper, so the recorder has seen the
        // fix before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FCDTripRecorder.isFCDStarted);
        String tripId = recorder.getCurrentFCDTripId();
        assertFalse(tripId.isEmpty() || tripId.equals("-"));
        shadowOf(locationManager).simulateLocation(fix(52.53, 13.41));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tripId, recorder.getCurrentFCDTripId());

        recorder.stopFCD();
        assertFalse(FCDTripRecorder.isFCDStarted);
        assertEquals("-", recorder.getCurrentFCDTripId());
        assertEquals(tripId, FCDTripRecorder.lastFinishedTripId);

        // a fix after the stop starts no new trip
        shadowOf(locationManager).simulateLocation(fix(52.54, 13.42));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FCDTripRecorder.isFCDStarted);
    }
}
