package com.zentatec.forevermapng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.AudioOutputPreferenceActivity;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.HelpActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.PreferencesActivity;
import com.zentatec.forevermapng.ui.activity.RecentsActivity;
import com.zentatec.forevermapng.ui.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class ForcedExitTest {

    @After
    public void resetStatics() {
        BaseActivity.sdCardDialogAlreadyShown = false;
        BaseActivity.sdCardIsShowing = false;
    }

    @Test
    public void exitDialogShowsOnceAndClosesTheAppScreens() {
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        prefs.setPreference("forcedExit", true);
        prefs.savePreferences();

        RecentsActivity recents = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(map.getString(R.string.title_exit_usb), shadowOf(dialog).getTitle().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(map.getString(R.string.app_name)));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(recents.isFinishing());
        assertTrue(map.isFinishing());
        assertFalse(dialog.isShowing());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.isFinishing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aResumedMapScreenShowsTheDialogAndScreensOpenedMeanwhileFinish() {
        ActivityController<MapWorkflowActivity> map = Robolectric.buildActivity(MapWorkflowActivity.class).setup();
        ApplicationPreferences prefs = ((ForeverMapApplication) map.get().getApplication()).getApplicationPreferences();
        prefs.setPreference("forcedExit", true);
        prefs.savePreferences();

        map.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Robolectric.buildActivity(RecentsActivity.class).setup().get().isFinishing());
        assertFalse(map.get().isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(map.get().isFinishing());
    }

    @Test
    public void theLauncherShowsTheExitDialogInsteadOfLoading() {
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        prefs.setPreference("forcedExit", true);
        prefs.savePreferences();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void exitClosesSettingsAfterTheAudioScreenWasClosed() {
        Robolectric.buildActivity(MapWorkflowActivity.class).setup();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Robolectric.buildActivity(AudioOutputPreferenceActivity.class).setup().pause().stop().destroy();
        ApplicationPreferences prefs = ((ForeverMapApplication) settings.getApplication()).getApplicationPreferences();
        prefs.setPreference("forcedExit", true);
        prefs.savePreferences();

        AudioOutputPreferenceActivity audio = Robolectric.buildActivity(AudioOutputPreferenceActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(audio.isFinishing());
        assertTrue(settings.isFinishing());
    }
}
