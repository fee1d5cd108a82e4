package com.zentatec.forevermapng.audio;

import java.io.IOException;

import android.content.Context;
import android.media.MediaPlayer;

import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;

/**
 * Plays voice advices: each token is one sound file of the selected voice language, played one
 * after the other on the output AndroidAudioPlayer chooses.
 */
public class AdvicePlayer implements MediaPlayer.OnCompletionListener {

    private static AdvicePlayer instance;

    private MediaPlayer player;

    private String[] tokens;

    private int nextToken;

    private Context context;

    public static synchronized AdvicePlayer getInstance() {
        if (instance == null) {
            instance = new AdvicePlayer();
        }
        return instance;
    }

    /** The folder of a voice language's sound files on the maps storage. */
    public static String getSoundFilesFolder(Context context, String language) {
        return ForeverMapUtils.getConfigAdvisorFolderPath(context) + "Languages/" + language + "/";
    }

    /** The sound file of an advice token in the selected voice language. */
    public String attachFullResourcePathToToken(String token) {
        return ForeverMapUtils.getAdvisorFolderPath(BaseActivity.currentActivity) + token + ".wav";
    }

    public synchronized boolean isBusy() {
        return player != null;
    }

    /** Plays the tokens from the given index on; nothing while the advices are muted. */
    public synchronized void playAdvice(String[] tokens, int firstToken) throws IOException {
        if (AndroidAudioPlayer.getInstance().isMuted() || firstToken >= tokens.length) {
            return;
        }
        stop();
        this.tokens = tokens;
        nextToken = firstToken;
        context = BaseActivity.currentActivity.getApplicationContext();
        AndroidAudioPlayer.getInstance().route(context, true);
        playNextToken();
    }

    private void playNextToken() throws IOException {
        player = new MediaPlayer();
        try {
            player.setAudioStreamType(AndroidAudioPlayer.getAudioStream(context));
            player.setDataSource(attachFullResourcePathToToken(tokens[nextToken++]));
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        player = null;
        if (nextToken < tokens.length) {
            try {
                playNextToken();
            } catch (IOException e) {
                Logging.writeLog("AdvicePlayer", "Cannot play " + tokens[nextToken - 1] + ": " + e.getMessage(), 2);
            }
        } else {
            AndroidAudioPlayer.getInstance().route(context, false);
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
            AndroidAudioPlayer.getInstance().route(context, false);
        }
    }
}
