/*
 * Robolectric tests for the audio output settings screen. They check which output radio button is
 * checked, what each choice stores under "audioOutput", which volume stream the screen controls,
 * and whether its test entry plays the test advice through the shared AdvicePlayer instance.
 * installTestAdvice gives the player an empty English sound file that the shadow media player
 * reports as 300 ms long. Tests that call it first can therefore see the player busy, then idle
 * again once the main looper's clock moves past 300 ms.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.audio.AdvicePlayer;
import com.zentatec.forevermapng.ui.activity.AudioOutputPreferenceActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputPreferenceActivityTest {

    /** The test advice's sound file in the selected language (English). */
    private static String installTestAdvice() throws Exception {
        ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        // The path is the "en" sound folder plus AUDIO_TEST_ADVICE and ".wav". The parent folders
        // are created first because FileOutputStream cannot create missing directories.
        File file = new File(AdvicePlayer.getSoundFilesFolder(app, "en") + AudioOutputPreferenceActivity.AUDIO_TEST_ADVICE + ".wav");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // MediaInfo(300, 0) means a 300 ms duration with no preparation delay. The shadow media
        // player looks the path up in this table when a player is given it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        return file.getPath();
    }

    private static AudioOutputPreferenceActivity start() {
        // Runs the screen through its full create-start-resume setup, then advances the main
        // looper 100 ms so tasks posted during setup run before the test's checks.
        AudioOutputPreferenceActivity screen = Robolectric.buildActivity(AudioOutputPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    @Test
    public void anOutputIsChosenAndStoredAndTheTestEntryPlays() throws Exception {
        installTestAdvice();
        AudioOutputPreferenceActivity screen = start();
        assertTrue(((RadioButton) screen.findViewById(R.id.audio_auto_radio_button)).isChecked());

        screen.findViewById(R.id.audio_device_radio_layout).performClick();
        // Tapping the device row, not just its radio button, stores "2" and moves the check off
        // the automatic button. The bluetooth radio button stores "1" and makes the screen's
        // volume keys control the voice-call stream.
        assertEquals("2", Screens.prefs(screen).getStringPreference("audioOutput"));
        assertTrue(((RadioButton) screen.findViewById(R.id.audio_device_radio_button)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.audio_auto_radio_button)).isChecked());
        screen.findViewById(R.id.audio_bluetooth_radio_button).performClick();
        assertEquals("1", Screens.prefs(screen).getStringPreference("audioOutput"));
        assertEquals(AudioManager.STREAM_VOICE_CALL, screen.getVolumeControlStream());

        // With the sound file present, the test entry is expected to start playback at once. One
        // second of looper time exceeds the 300 ms duration, so the player reports idle
        // afterwards.
        Screens.clickPreference(screen, "testAudioOutputMode");
        assertTrue(AdvicePlayer.getInstance().isBusy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AdvicePlayer.getInstance().isBusy());
    }

    @Test
    public void withoutItsSoundFileTheTestEntryIsDisabledWithItsWarning() {
        // This test skips installTestAdvice, so the entry is expected to be disabled, with its
        // summary replaced by the warning string.
        AudioOutputPreferenceActivity screen = start();
        @SuppressWarnings("deprecation")
        Preference test = screen.findPreference("testAudioOutputMode");
        assertFalse(test.isEnabled());
        assertEquals(screen.getString(R.string.audio_output_mode_test_summary_warning), test.getSummary());
    }

    @Test
    public void volumeDownToZeroMutesTheAdvicesAndVolumeUpUnmutes() throws Exception {
        installTestAdvice();
        ActivityController<AudioOutputPreferenceActivity> controller = Robolectric.buildActivity(AudioOutputPreferenceActivity.class).setup();
        AudioOutputPreferenceActivity screen = controller.get();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // With music volume at 1, one volume-down press brings it to zero, the case the screen
        // treats as mute. playAdvice is then expected to leave the player idle, and after one
        // volume-up press it should play again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        AdvicePlayer.getInstance().playAdvice(new String[] { AudioOutputPreferenceActivity.AUDIO_TEST_ADVICE }, 0);
        assertFalse(AdvicePlayer.getInstance().isBusy());

        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AdvicePlayer.getInstance().playAdvice(new String[] { AudioOutputPreferenceActivity.AUDIO_TEST_ADVICE }, 0);
        assertTrue(AdvicePlayer.getInstance().isBusy());
        // Lets the 300 ms playback finish so the shared player is not left busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
