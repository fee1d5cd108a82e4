/*
 * Robolectric test of a cold start against the stub server. It checks that the launcher intent
 * resolves to SplashActivity and runs the splash screen until it starts MapWorkflowActivity. It
 * then checks the catalogue and map version that the splash screen stored, and that the map screen
 * builds its top bar and menu button. MapCatalogueTest reuses nextScreen to drive its own screens.
 */
package com.zentatec.forevermapng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Runs the launched screen's background work until it starts the next screen. */
    public static Intent nextScreen(Activity screen) throws InterruptedException {
        // await pumps the main looper until an activity start is recorded and gives up after about
        // 10 seconds. peek leaves the intent in place so that the next line can take it.
        assertTrue(TestServer.await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void launcherLoadsTheCatalogueAndOpensTheMapScreen() throws Exception {
        // Makes sure the stub server is running before the splash screen's background work starts.
        TestServer.get();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zentatec.forevermapng");
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertEquals(MapWorkflowActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MapDAO maps = ((ForeverMapApplication) splash.getApplication()).getMapDAO();
        // All eight catalogue codes must be in state 5 after a first launch; the two lists are
        // compared as sets, so order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("EUR", "AT", "ATCITY01", "CH", "DE", "NAM", "US", "USCA")),
                new HashSet<>(maps.getCodesForMapsWithACertainState((byte) 5)));
        // The stored mapVersion must equal the catalogue version 2 served by the stub server.
        assertEquals(2, ((ForeverMapApplication) splash.getApplication()).getApplicationPreferences()
                .getIntPreference("mapVersion"));

        // The map screen is built from the exact intent the splash screen started, so whatever
        // extras it carries reach it.
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class, next).setup().get();
        assertNotNull(map.findViewById(R.id.top_bar));
        assertNotNull(map.findViewById(R.id.menu_bar_button));
    }
}
