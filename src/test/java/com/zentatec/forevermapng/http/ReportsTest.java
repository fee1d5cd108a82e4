/*
 * Sends a bug report and a route rating through their tasks to a fresh stub server, then checks
 * the recorded form fields and the toast shown afterwards. setUp turns the network option on and
 * opens the map screen. Each test fills the preferences and static fields the task reads, runs it
 * and waits for the thanks toast. It then stops the server and runs a second task to get the
 * failure toast.
 */
package com.zentatec.forevermapng.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.TestServer;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.sync.SendBugReportTask;
import com.zentatec.forevermapng.http.sync.SendRatingTask;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 16 and 17: a bug report and a route rating reach the server; thanks or failure toast. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private StubServer server;
    private ApplicationPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        prefs.setPreference("networkConnectivityStatusEnabled", true);
        prefs.savePreferences();
        Robolectric.buildActivity(MapWorkflowActivity.class).setup(); // the tasks toast on BaseActivity.currentActivity
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static boolean toast(String text) throws InterruptedException {
        return TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bugReportReachesTheServerWithItsFields() throws Exception {
        // routingType 2 is sent as pedestrian and profile 0 as fast.
        prefs.setPreference("routeProfile", "0"); // fastest
        prefs.setPreference("routingType", 2);
        // The user name and description contain +, & and ;, so the assertions show these arrive
        // unchanged through the request encoding.
        prefs.setPreference("username", "tester+1&co");
        prefs.setPreference("userAccount", 42);
        prefs.savePreferences();
        Location here = new Location("gps");
        here.setLatitude(48.5);
        here.setLongitude(9.25);
        // The position comes from this static field: its longitude 9.25 is sent as point.x and its
        // latitude 48.5 as point.y.
        BaseActivity.lastUserPosition = here;
        // The second argument, 48.75, is sent as nav.dest.y.
        SendBugReportTask report = new SendBugReportTask(9.5, 48.75);
        report.bugType = "wrongTurn";
        report.bugDescription = "no left turn; a+b=c & d";
        report.speedLimit = "50";
        report.speedLimitUnit = "km/h";
        report.execute();

        assertTrue(toast(text(R.string.navigation_report_thanks)));
        Map<String, String> sent = server.bugReports().get(0);
        assertEquals("wrongTurn", sent.get("bug.type"));
        // The description is built from the speed limit, its unit, a space and the text: 50, km/h,
        // a space, then the description.
        assertEquals("50km/h no left turn; a+b=c & d", sent.get("bug.description"));
        assertEquals("tester+1&co", sent.get("author.nickname"));
        assertEquals("42", sent.get("author.userId"));
        assertEquals("9.25", sent.get("point.x"));
        assertEquals("48.5", sent.get("point.y"));
        assertEquals("48.75", sent.get("nav.dest.y"));
        assertEquals("pedestrian", sent.get("nav.transport"));
        assertEquals("fast", sent.get("nav.profile"));

        server.stop();
        // Once the server is stopped, a task with zero coordinates and no fields set reaches the
        // failure toast.
        new SendBugReportTask(0, 0).execute();
        assertTrue(toast(text(R.string.navigation_report_failed)));
    }

    @Test
    public void ratingReachesTheServerWithTheLastFcdTrip() throws Exception {
        prefs.setPreference("FCDEnabled", true);
        prefs.setPreference("routeProfile", "1");
        prefs.setPreference("avoidHighways", true);
        prefs.savePreferences();
        // The trip id is read from this static field and sent as fcdTripId.
        FCDTripRecorder.lastFinishedTripId = "trip-7"; // as a stopped trip leaves it

        // The arguments are the rating, the destination latitude and longitude, then the start
        // latitude and longitude, as the dest value 48.75,9.5 and the start value 48.5,9.25 show.
        new SendRatingTask(4.5f, 48.75, 9.5, 48.5, 9.25).execute();

        assertTrue(toast(text(R.string.thanks_for_rating)));
        Map<String, String> sent = server.ratings().get(0);
        assertEquals("4.5", sent.get("routeRating"));
        // Profile 1 is sent as carShortest, and avoidHighways true is sent as highways no.
        assertEquals("carShortest", sent.get("profile"));
        assertEquals("48.75,9.5", sent.get("dest"));
        assertEquals("48.5,9.25", sent.get("start"));
        assertEquals("no", sent.get("highways"));
        assertEquals("trip-7", sent.get("fcdTripId"));

        server.stop();
        new SendRatingTask(1f, 0, 0, 0, 0).execute();
        assertTrue(toast(text(R.string.rating_failed)));
    }
}
