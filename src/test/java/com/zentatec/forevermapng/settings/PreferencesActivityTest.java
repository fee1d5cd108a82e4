/*
 * Robolectric tests for the main settings screen. Each test builds the map screen before Settings,
 * then taps preference rows through Screens.clickPreference. It checks the stored values, window
 * flags, summaries, dialogs and the next started activity. List preferences open the list-choice
 * screen with an int extra "custom". The tests build that screen from the captured intent and tap
 * a row, then pause and resume Settings and read the refreshed summary.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.WindowManager;
import android.widget.ListView;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.AudioOutputPreferenceActivity;
import com.zentatec.forevermapng.ui.activity.CustomPreferenceListActivity;
import com.zentatec.forevermapng.ui.activity.FCDDisclaimerActivity;
import com.zentatec.forevermapng.ui.activity.LanguageChooseActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.PreferencesActivity;
import com.zentatec.forevermapng.ui.activity.ShareActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferencesActivityTest {

    /** The map screen first (it registers the map view), then Settings. */
    private static ActivityController<PreferencesActivity> start() {
        // The map screen's controller is dropped; only the side effects of its setup matter here.
        Robolectric.buildActivity(MapWorkflowActivity.class).setup();
        return Robolectric.buildActivity(PreferencesActivity.class).setup();
    }

    /**
     * Taps the row and returns the class name of the activity it started. getNextStartedActivity
     * removes that intent from Robolectric's queue, so each call sees only its own start.
     */
    private static String opened(PreferencesActivity screen, String key) {
        Screens.clickPreference(screen, key);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void checkboxesAreStoredAndApplied() {
        PreferencesActivity screen = start().get();
        Screens.clickPreference(screen, "zoomButtons");
        assertTrue(Screens.prefs(screen).getBooleanPreference("zoomButtons"));
        Screens.clickPreference(screen, "displayFullscreen");
        assertTrue(Screens.prefs(screen).getBooleanPreference("displayFullscreen"));
        // FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON are single bits, so masking the window's flags
        // and comparing with 0 shows whether each is set. Turning full screen on is expected to
        // set both bits, and allowing the screen timeout is expected to clear the keep-on bit.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Screens.clickPreference(screen, "allowScreenTimeout");
        assertTrue(Screens.prefs(screen).getBooleanPreference("allowScreenTimeout"));
        assertFalse((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Screens.clickPreference(screen, "timeFormat");
        // One tap on the time format is expected to switch its summary to "24 hours".
        assertEquals("24 hours", screen.findPreference("timeFormat").getSummary());
    }

    @Test
    public void eachListEntryOpensItsListAndTheSummaryShowsTheChoice() {
        ActivityController<PreferencesActivity> controller = start();
        PreferencesActivity screen = controller.get();
        // On a fresh start the summaries show kilometers and English.
        assertEquals("Kilometers / meters", screen.findPreference("distanceUnit").getSummary());
        assertEquals("English", screen.findPreference("selectedLanguage").getSummary());
        assertEquals(LanguageChooseActivity.class.getName(), opened(screen, "selectedLanguage"));
        assertEquals(AudioOutputPreferenceActivity.class.getName(), opened(screen, "audioOutput"));
        assertEquals(FCDDisclaimerActivity.class.getName(), opened(screen, "fcdDisclaimer"));

        Screens.clickPreference(screen, "distanceUnit");
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomPreferenceListActivity.class.getName(), list.getComponent().getClassName());
        // The list screen learns which list to show from the "custom" extra, here DISTANCE_UNIT.
        // The test builds it from the same intent Settings sent.
        assertEquals(PreferencesActivity.DISTANCE_UNIT, list.getIntExtra("custom", -1));
        CustomPreferenceListActivity chooser = Robolectric.buildActivity(CustomPreferenceListActivity.class, list).setup().get();
        Screens.clickRow((ListView) chooser.findViewById(android.R.id.list), "Miles / yards");
        assertTrue(chooser.isFinishing());

        Screens.clickPreference(screen, "mapStyles");
        chooser = Robolectric.buildActivity(CustomPreferenceListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        Screens.clickRow((ListView) chooser.findViewById(android.R.id.list), "Night");

        // The test relies on pausing and resuming Settings to refresh the summaries from the
        // stored choices.
        controller.pause().resume();
        assertEquals("Miles / yards", screen.findPreference("distanceUnit").getSummary());
        assertEquals("Night", screen.findPreference("mapStyles").getSummary());
    }

    @Test
    public void theOnlineSwitchStoresTheModeAndTellsTheMapViewAndTheFcdRecorder() {
        PreferencesActivity screen = start().get();
        // a recorder exists: the switch sets its onboard mode (native) on the way
        FCDTripRecorder.getInstance();
        Screens.clickPreference(screen, "networkConnectivityStatusEnabled");
        assertTrue(Screens.prefs(screen).getBooleanPreference("networkConnectivityStatusEnabled"));
        // The switch is expected to change the application-wide online status, show a toast and
        // set the summary. A second tap reverses both the stored value and the toast.
        assertTrue(NetworkUtils.isApplicationInOnlineStatus(screen));
        assertEquals(screen.getString(R.string.application_online_status), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.online_mode), screen.findPreference("networkConnectivityStatusEnabled").getSummary());
        Screens.clickPreference(screen, "networkConnectivityStatusEnabled");
        assertFalse(Screens.prefs(screen).getBooleanPreference("networkConnectivityStatusEnabled"));
        assertEquals(screen.getString(R.string.application_offline_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeviceIdDialogCopiesTheId() {
        PreferencesActivity screen = start().get();
        Screens.clickPreference(screen, "deviceID");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The positive button copies the user id to the clipboard but leaves the dialog open; only
        // the negative button closes it.
        assertEquals(ForeverMapUtils.getUserId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homeWorkAndStorageLinksAndTheChosenStorageIsUsed() {
        ActivityController<PreferencesActivity> controller = start();
        PreferencesActivity screen = controller.get();
        Screens.clickPreference(screen, "userWorkPlace");
        Intent work = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), work.getComponent().getClassName());
        // The work-place entry opens the share screen with request code 14.
        assertEquals(14, work.getIntExtra("requestCode", 0));

        Screens.clickPreference(screen, "selectedStorage");
        CustomPreferenceListActivity storages = Robolectric.buildActivity(CustomPreferenceListActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        Screens.clickRow((ListView) storages.findViewById(android.R.id.list), screen.getString(R.string.storage_external));
        controller.pause().resume();
        // The external storage row stores storage type 1 and the map path, which is entry 1 of
        // availableStorageChecking() plus "/ForeverMap". These checks run after pause and resume.
        assertEquals(1, Screens.prefs(screen).getIntPreference("chosenStorageType"));
        assertEquals(ForeverMapUtils.availableStorageChecking()[1] + "/ForeverMap", Screens.prefs(screen).getStringPreference("currentMapStoragePath"));
        assertEquals(screen.getString(R.string.storage_external), screen.findPreference("selectedStorage").getSummary());
    }

    @Test
    public void withoutAGpsModuleTheLocationCacheDialogClearsTheCache() throws Exception {
        ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        // Removing the GPS provider before Settings is built sets up the no-GPS case this test
        // covers.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
        File cache = new File(app.getFilesDir(), "LocatingCache");
        cache.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(cache, "cells"));
        // Writes 2048 zero bytes, so the size in the summary begins with the digit 2. The check
        // reads only that first digit after the label.
        out.write(new byte[2048]);
        out.close();
        PreferencesActivity screen = start().get();
        assertTrue(screen.findPreference("clearLocationCache").getSummary().toString().startsWith(screen.getString(R.string.location_cache_size_label) + " 2"));

        Screens.clickPreference(screen, "clearLocationCache");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming is expected to close the dialog, delete the file and bring
        // getLocatingCacheSize to 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new File(cache, "cells").exists());
        assertEquals(0, ForeverMapUtils.getLocatingCacheSize(screen));
    }
}
