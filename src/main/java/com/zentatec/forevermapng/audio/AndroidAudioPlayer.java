package com.zentatec.forevermapng.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

/**
 * The audio output of the voice advices, after the "audioOutput" setting ("0" automatic, "1"
 * Bluetooth, "2" the device's speaker), and the muted state that the hardware volume keys set.
 */
public class AndroidAudioPlayer {

    private static AndroidAudioPlayer instance;

    private boolean muted;

    public static synchronized AndroidAudioPlayer getInstance() {
        if (instance == null) {
            instance = new AndroidAudioPlayer();
        }
        return instance;
    }

    private static String audioOutput(Context context) {
        return ((ForeverMapApplication) context.getApplicationContext()).getApplicationPreferences().getStringPreference("audioOutput");
    }

    /** The stream the advices play on: the voice-call stream for Bluetooth, else the music stream. */
    static int getAudioStream(Context context) {
        return "1".equals(audioOutput(context)) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /** Lets the volume keys of the activity adjust the advices' stream. */
    public static void enableVolumeAdjustmentFromHardKeys(Activity activity) {
        activity.setVolumeControlStream(getAudioStream(activity));
    }

    /**
     * Called before a volume key is handled: up unmutes; down mutes when it takes the advices'
     * stream to 0.
     */
    public void adjustMutedState(boolean volumeUp) {
        AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        muted = !volumeUp && audioManager.getStreamVolume(getAudioStream(BaseActivity.currentActivity)) <= 1;
    }

    public boolean isMuted() {
        return muted;
    }

    /** Routes the sound for an advice (start) or back (end): Bluetooth SCO or the speaker, after the setting. */
    void route(Context context, boolean start) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String output = audioOutput(context);
        if ("1".equals(output)) {
            audioManager.setBluetoothScoOn(start);
            if (start) {
                audioManager.startBluetoothSco();
            } else {
                audioManager.stopBluetoothSco();
            }
        } else if ("2".equals(output)) {
            audioManager.setSpeakerphoneOn(start);
        }
    }
}
