/*
 * Robolectric tests for the language screen: choosing, deleting and updating sound-file languages.
 * Here a language counts as installed as soon as its sound-file folder exists, even if empty. The
 * update test waits through TestServer for several conditions: the next screen starting, the
 * English files downloading into that folder, the sound-files version being stored and, on a
 * second check, the no-updates dialog.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.TestServer;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.audio.AdvicePlayer;
import com.zentatec.forevermapng.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapng.ui.activity.LanguageChooseActivity;
import com.zentatec.forevermapng.ui.activity.PreferencesActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageChooseActivityTest {

    /**
     * Creates the language's sound-file folder and returns it, so a test can later check that
     * deleting the language removes it.
     */
    private static File installed(ForeverMapApplication app, String language) {
        File folder = new File(AdvicePlayer.getSoundFilesFolder(app, language));
        folder.mkdirs();
        return folder;
    }

    @Test
    public void choosingALanguageStoresItAndDeleteModeDeletesAnInstalledOne() {
        LanguageChooseActivity screen = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
        ForeverMapApplication app = (ForeverMapApplication) screen.getApplication();
        File english = installed(app, "en");
        installed(app, "de");
        ListView list = screen.findViewById(android.R.id.list);
        // Four rows are expected in the choose list, more than the two folders created above.
        assertEquals(4, list.getAdapter().getCount());

        Screens.clickRow(list, "Deutsch");
        assertEquals("de", Screens.prefs(screen).getStringPreference("selectedLanguage"));

        // delete mode lists the installed languages but the selected one
        screen.findViewById(R.id.delete_lang_button).performClick();
        list = screen.findViewById(android.R.id.list);
        // Of the two installed languages, German is now the selected one, so only English is
        // offered for deletion. Deleting it removes its folder and leaves the list empty.
        assertEquals(1, list.getAdapter().getCount());
        Screens.clickRow(list, "English");
        assertFalse(english.exists());
        assertEquals(0, list.getAdapter().getCount());

        // the language changed: back reloads the settings screen
        screen.onBackPressed();
        // getNextStartedActivity takes the started intent off Robolectric's queue, so here it
        // returns the start caused by the back press.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theUpdateCheckOpensTheDownloadStatusScreenThenFindsNoUpdates() throws Exception {
        TestServer.get();
        LanguageChooseActivity screen = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
        ForeverMapApplication app = (ForeverMapApplication) screen.getApplication();
        // The online-mode preference is set and saved before the update button is pressed.
        Screens.prefs(screen).setPreference("networkConnectivityStatusEnabled", true);
        Screens.prefs(screen).savePreferences();

        // the installed English (1.0, the shipped list) is older than the server's list (1.1)
        installed(app, "en");
        screen.findViewById(R.id.update_lang_button).performClick();
        // The start is awaited rather than checked right after the click, because the update check
        // completes later. peekNextStartedActivity looks at the intent without taking it;
        // getNextStartedActivity then takes it.
        assertTrue(TestServer.await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DownloadStatusesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DownloadStatusesActivity.MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED, false));
        assertTrue(screen.isFinishing());
        // queued (state 1), then downloaded and installed by the download threads (state 0)
        File advice = new File(AdvicePlayer.getSoundFilesFolder(app, "en"), "you_have_reached_your_destination.wav");
        // The group's state must reach 0 with the destination advice file present. The stored
        // version then becomes the server list's 1.1.
        assertTrue(TestServer.await(() -> advice.exists() && app.getSoundFilesGroupDAO().getSoundFilesGroup("en").state == 0));
        assertEquals("1.1", Screens.prefs(screen).getStringPreference("soundFilesVersion"));

        // checked again: nothing newer
        LanguageChooseActivity again = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
        again.findViewById(R.id.update_lang_button).performClick();
        assertTrue(TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.no_updates_found_label).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        assertFalse(again.isFinishing());
    }
}
