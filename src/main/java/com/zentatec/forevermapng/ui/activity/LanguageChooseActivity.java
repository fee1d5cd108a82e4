/*
 * Shows the list of sound languages and lets the user switch it between a choose mode and a delete
 * mode, or ask the server for sound file updates. buttonsHandler flips the static
 * currentLanguageView and rebuilds the list adapter for the new mode. requestForSoundsUpdates runs
 * a SoundDataParser on a background thread and polls its static flags, with a 10 second timer that
 * forces the parse to end. When polling stops, it returns to the UI thread and either opens
 * DownloadStatusesActivity or shows a no-updates dialog. onCreate and onResume both honour the
 * shared forcedExit preference.
 */
package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.custom.adapter.SelectListAdapter;
import com.zentatec.forevermapng.ui.custom.view.DialogHandler;
import com.zentatec.forevermapng.ui.custom.view.DialogView;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.SoundDataParser;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity displays the layout for choosing the sound language<br>
 */
public class LanguageChooseActivity extends BaseActivity {

    /**
     * Mode value for picking a language; setUIContent always starts the screen in this mode.
     */
    public static final int LANGUAGE_CHOOSE_LAYOUT = 0;

    /**
     * Mode value for deleting languages, reached only through the delete button.
     */
    public static final int LANGUAGE_DELETE_LAYOUT = 1;

    /**
     * Static, so the mode is shared by every instance; setUIContent resets it to
     * LANGUAGE_CHOOSE_LAYOUT on each creation.
     */
    public static int currentLanguageView;

    /**
     * When true, onBackPressed clears it and rebuilds the settings screens instead of doing a
     * plain back.
     */
    public static boolean mustReloadAllTextLayout;

    public static final String TAG = "LanguageChooseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Under a forced exit no UI is built: the screen finishes if the SD card dialog was
        // already shown, otherwise it shows that dialog.
        if (mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = LanguageChooseActivity.this;
            addActivity(LanguageChooseActivity.this, LanguageChooseActivity.class);
            setUIContent();
            setTheme(R.style.settings_preferences);
            showBackButton(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = ((ForeverMapApplication) getApplicationContext());
        // The preference is read again on every resume, so a forced exit set while this screen was
        // paused still closes it.
        mustCloseAllActivities = mapApp.getApplicationPreferences().getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadsActivityWhenFromNotification();
    }

    @Override
    protected void onDestroy() {
        // The activity is unregistered from BaseActivity's list before the framework tears it
        // down.
        removeActivity(LanguageChooseActivity.class);
        super.onDestroy();
    }

    /**
     * Called by clicking back button
     *
     * @param view
     */
    @Override
    public void backButtonHandler(View view) {
        onBackPressed();
    }

    /**
     * Method used to handle clicks on buttons menu items
     *
     * @param view
     */
    public void buttonsHandler(View view) {
        closeMenuIfOpen(view);
        switch (view.getId()) {
            case R.id.update_lang_button:
                // The networkConnectivityStatusEnabled preference decides between a real server
                // check and the offline mode dialog.
                if (((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
                        .getBooleanPreference("networkConnectivityStatusEnabled")) {
                    requestForSoundsUpdates();
                } else {
                    showOfflineModeDialog(false);
                }
                break;
            case R.id.delete_lang_button:
                // Toggles the mode; for example, from choose mode it moves to delete mode and
                // shows the cancel icon, and a second press restores choose mode and the delete
                // icon.
                if (currentLanguageView == LANGUAGE_CHOOSE_LAYOUT) {
                    currentLanguageView = LANGUAGE_DELETE_LAYOUT;
                    ((ImageButton) findViewById(R.id.delete_lang_button)).setImageResource(R.drawable.icon_cancel_003);
                    // A new adapter is set so the list is drawn again for the new mode.
                    setCustomAdapterToListView();
                } else {
                    currentLanguageView = LANGUAGE_CHOOSE_LAYOUT;
                    ((ImageButton) findViewById(R.id.delete_lang_button)).setImageResource(R.drawable.icon_delete_003);
                    setCustomAdapterToListView();
                }
                break;
        }
    }

    /**
     * Inflates the desired layout and to add the custom adapter
     */
    private void setUIContent() {
        currentLanguageView = LANGUAGE_CHOOSE_LAYOUT;
        setContentView(R.layout.language_chooser_activity);
        // On devices that fail the isGoogleDevice check both buttons are hidden, leaving only
        // language choice.
        if (!ForeverMapUtils.isGoogleDevice()) {
            findViewById(R.id.delete_lang_button).setVisibility(View.GONE);
            findViewById(R.id.update_lang_button).setVisibility(View.GONE);
        }
        setCustomAdapterToListView();
    }

    /**
     * Sets the custom adapter to the list view
     */
    private void setCustomAdapterToListView() {
        final ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
        // The negative top margin pulls the list 6 pixels up into the space above it.
        mp.setMargins(0, -6, 0, 0);
        lv.setAdapter(new SelectListAdapter(this, (byte) 0));
    }

    /**
     * This method shows a dialog informing the user that there are no voice files updates
     */
    private void updatesNotFoundDialog() {
        final DialogView dialogView = new DialogView();
        // A one-button dialog of type 6; the handler dismisses it only for button id 11, the OK
        // button.
        dialogView.createDialog(LanguageChooseActivity.this, (byte) 6,
                getString(R.string.no_updates_found_label), getString(R.string.no_sound_files_updates_found),
                new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogId, byte buttonId, int... args) {
                        switch (buttonId) {
                            case 11:
                                dialogView.dismiss();
                                break;
                        }
                    }
                }, null, null, true, currentActivity.getString(R.string.ok_label)
        );
    }

    /**
     * Sends the request to the server for the sound files and starts parsing the results
     */
    public void requestForSoundsUpdates() {
        showLoadingIndicator(null, getResources().getString(R.string.checking_updates_for_soundfiles));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // parse() is started here, and the loop below waits until the static
                // parseWasFinished flag turns true.
                final SoundDataParser soundDataParser = new SoundDataParser(false);
                soundDataParser.parse();
                Timer xmlReadTimer = null;
                // Each pass sleeps up to 100 ms on this Runnable's monitor; the synchronized block
                // is required because wait() throws if the monitor is not held.
                while (!SoundDataParser.parseWasFinished) {
                    synchronized (this) {
                        // The timer is created only on the first pass. Once 10000 ms have passed,
                        // it closes the parser's resources and sets parseWasFinished while
                        // clearing both update flags, so the loop exits as if no updates were
                        // found. The whole wait therefore lasts about 10 seconds at most.
                        if (xmlReadTimer == null) {
                            xmlReadTimer = new Timer();
                            xmlReadTimer.schedule(
                                    new TimerTask() {

                                        @Override
                                        public void run() {
                                            Logging.writeLog(TAG, "Internet request was stopped => no updates were found", 0);
                                            if (soundDataParser != null) {
                                                soundDataParser.closeResources();
                                            }
                                            SoundDataParser.parseWasFinished = true;
                                            SoundDataParser.mustUpdateExistingSoundFilesData = false;
                                            SoundDataParser.atLeastOneQueuedSoundFileWasUpdated = false;
                                        }
                                    }, 10000L
                            );
                        }
                        Logging.writeLog(TAG, "Wait to parse the sound files XML", 0);
                        try {
                            wait(100l);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // the check has ended: its timeout must not cut off a later check
                if (xmlReadTimer != null) {
                    xmlReadTimer.cancel();
                }
                // Dialogs and activity starts must happen on the main thread, so the outcome is
                // handled there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // request finished => stop loading indicator
                        DisableLoadingIndicator();
                        // This flag is only reset here; it is not used to choose the outcome.
                        if (SoundDataParser.mustUpdateExistingSoundFilesData) {
                            SoundDataParser.mustUpdateExistingSoundFilesData = false;
                        }
                        // The downloads screen opens only when at least one queued sound file was
                        // updated. Its extra makes it finish once every sound file has downloaded,
                        // and this screen finishes too.
                        if (SoundDataParser.atLeastOneQueuedSoundFileWasUpdated) {
                            SoundDataParser.atLeastOneQueuedSoundFileWasUpdated = false;
                            final Intent nextIntent = new Intent(
                                    LanguageChooseActivity.this, DownloadStatusesActivity.class
                            );
                            nextIntent.putExtra(DownloadStatusesActivity.MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED, true);
                            startActivity(nextIntent);
                            finish();
                        } else {
                            updatesNotFoundDialog();
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        // BaseActivity.destroysActivities(false) closes the open screens, and PreferencesActivity
        // is then started again so its text layouts are rebuilt.
        if (mustReloadAllTextLayout) {
            mustReloadAllTextLayout = false;
            BaseActivity.destroysActivities(false);
            startActivity(new Intent(this, PreferencesActivity.class));
        } else {
            super.onBackPressed();
        }
    }

}
