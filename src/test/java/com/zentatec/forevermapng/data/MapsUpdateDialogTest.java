/*
 * Drives the maps-update prompt that appears when Settings turns the network option on while an
 * update is flagged. The setup launches the app through the splash and map screens, sets the map
 * codes AT and ATCITY01 to state 3, and stores the update flag with the network option off. It
 * then flips the option through its change listener so the prompt is shown. Each test presses one
 * dialog button and checks the stored map states, files and flags.
 */
package com.zentatec.forevermapng.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.zentatec.forevermapng.LaunchTest;
import com.zentatec.forevermapng.TestServer;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;
import com.zentatec.forevermapng.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.PreferencesActivity;
import com.zentatec.forevermapng.ui.activity.SplashActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;

@RunWith(RobolectricTestRunner.class)
public class MapsUpdateDialogTest {

    private MapDAO maps;

    private ApplicationPreferences preferences;

    private PreferencesActivity settings;

    /** Launches the app, buys two maps (installed before a catalogue update), goes online in Settings. */
    @Before
    public void settingsGoOnlineWithAMapsUpdatePending() throws Exception {
        TestServer.get();
        // The purchased-maps field is static, so it is cleared here to keep a previous test's
        // value out of this launch.
        MapWorkflowActivity.purchasedMaps = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent map = LaunchTest.nextScreen(splash);
        Robolectric.buildActivity(MapWorkflowActivity.class, map).setup();
        ForeverMapApplication app = (ForeverMapApplication) splash.getApplication();
        maps = app.getMapDAO();
        // Both codes are written in one call. The download test later waits for exactly these two
        // codes to be at state 3, and the cancel test expects both at state 0.
        maps.updateStatesForMultipleMaps(Arrays.asList("AT", "ATCITY01"), "State", 3);
        preferences = app.getApplicationPreferences();
        preferences.setPreference("mapUpdateNeeded", true);
        // The option is stored as off so that the listener call below turns it from off to on.
        preferences.setPreference("networkConnectivityStatusEnabled", false);
        preferences.savePreferences();

        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        CheckBoxPreference online = (CheckBoxPreference) settings.findPreference("networkConnectivityStatusEnabled");
        // The listener is called directly with the new value instead of clicking the checkbox. The
        // main looper is then idled so that whatever the listener posts, including the dialog, has
        // run before a test starts.
        online.getOnPreferenceChangeListener().onPreferenceChange(online, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button of the newest dialog, then idles the main looper so the work queued by the
     * click runs before the caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadInstallsThePurchasedMaps() throws Exception {
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits until the next screen has been started, both the download and install threads are
        // cleared, and both maps have reached state 3, since the download runs off the test
        // thread.
        assertTrue(TestServer.await(() -> shadowOf(settings).peekNextStartedActivity() != null
                && DownloadActivity.downloadThread == null && DownloadActivity.installThread == null
                && maps.getCodesForMapsWithACertainState((byte) 3).size() == 2));
        assertEquals(DownloadStatusesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        String folder = ForeverMapUtils.getFirstMapsFolderPath(settings);
        assertEquals(folder, maps.getMapByCode("AT").getDownloadPath());
        assertEquals(1020, new File(folder, "AT.skm").length());
        assertEquals(1140, new File(folder, "ATCITY01.skm").length());
        // After the install the selection list is empty and the update flag is cleared.
        assertTrue(DownloadActivity.selectedResources.isEmpty());
        assertFalse(preferences.getBooleanPreference("mapUpdateNeeded"));
    }

    @Test
    public void cancelKeepsThePurchasedMapsAndTheUpdatePending() {
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancel leaves both codes at state 0, in this order, keeps the update flag set and queues
        // nothing for download.
        assertEquals(Arrays.asList("AT", "ATCITY01"), maps.getCodesForMapsWithACertainState((byte) 0));
        assertTrue(preferences.getBooleanPreference("mapUpdateNeeded"));
        assertTrue(DownloadActivity.selectedResources.isEmpty());
    }
}
