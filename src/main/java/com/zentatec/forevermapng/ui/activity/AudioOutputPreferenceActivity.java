/*
 * Settings screen for choosing the audio output mode: automatic, Bluetooth or device speaker.
 * onCreate loads the preference entries and wires the test entry to play a sample advice,
 * disabling it when the sample file cannot be opened. initViewPrefs then shows the stored mode by
 * swapping that entry's layout from its "off" to its "on" variant. audioButtonsHandler writes a
 * new choice to the "audioOutput" preference and saves it at once. onResume reapplies window flags
 * and the shake listener from preferences or handles a forced exit, and onPause detaches the shake
 * listener again.
 */
package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.audio.AdvicePlayer;
import com.zentatec.forevermapng.audio.AndroidAudioPlayer;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.ShakeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioOutputPreferenceActivity extends PreferencesBaseActivity {

	// radio buttons ids
	public static final int AUDIO_OUTPUT_AUTO_PREF_ID = 0;
	/**
	 * These ids are stored as strings through Integer.toString, so choosing Bluetooth saves "1"
	 * under "audioOutput".
	 */
	public static final int AUDIO_OUTPUT_BLUETOOTH_PREF_ID = 1;
	public static final int AUDIO_OUTPUT_DEVICE_PREF_ID = 2;

	/**
	 * The token is used both for test playback and, resolved to a full path by AdvicePlayer, for
	 * the file existence check in onCreate.
	 */
	public static final String AUDIO_TEST_ADVICE = "you_have_reached_your_destination";

	// views icons
	private Preference autoOutputMode;
	private Preference bluetoothOutputMode;
	private Preference deviceOutputMode;
	private Preference listenExamplePref;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.element_preferences_audio_output);

		setContentView(R.layout.preferences_audio_output_activity);
		setActivityTitle(getResources().getString(R.string.audio_output_preference_label));

		// Both static fields are set before initViewPrefs runs, because it reads preferences
		// through BaseActivity.currentActivity.
		currentActivity = this;
		BaseActivity.currentActivity = this;
		BaseActivity.addActivity(this, AudioOutputPreferenceActivity.class);

		setTheme(R.style.settings_preferences);
		showBackButton(true);

		listenExamplePref = findPreference("testAudioOutputMode");

		listenExamplePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				try {
					// A tap while an advice is already playing is ignored, so test samples never
					// overlap.
					if (!AdvicePlayer.getInstance().isBusy()) {
						AdvicePlayer.getInstance().playAdvice(new String[] { AUDIO_TEST_ADVICE }, 0);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				// Returning true marks the click as handled.
				return true;
			}
		});

		// check to see if is possible to play the audio input
		try {
			// The stream is opened and closed at once only to learn whether the sample file
			// exists; a FileNotFoundException greys out the test entry and shows a warning
			// summary.
			new FileInputStream(new File(AdvicePlayer.getInstance().attachFullResourcePathToToken(AUDIO_TEST_ADVICE))).close();
		} catch (FileNotFoundException e) {
			listenExamplePref.setEnabled(false);
			listenExamplePref.setSummary(getResources().getString(R.string.audio_output_mode_test_summary_warning));
			listenExamplePref.setSelectable(false);
		} catch (IOException e) {
			// the file could be opened, so the test entry stays
		}

		initViewPrefs();
	}

	/**
	 * Method that initializes the views (icons) with the selected position
	 **/
	private void initViewPrefs() {

		// Each of the three entries starts with its "off" layout; exactly one is switched to "on"
		// below.
		autoOutputMode = findPreference("autoAudioOutputMode");
		autoOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_auto_off);
		bluetoothOutputMode = findPreference("bluetoothAudioOutputMode");
		bluetoothOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_bluetooth_off);
		deviceOutputMode = findPreference("deviceAudioOutputMode");
		deviceOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_device_off);

		// The stored string is matched against the audio_output_values array: index 0 selects
		// auto, index 1 Bluetooth, and any other value falls through to device.
		String preference = (((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences().getStringPreference("audioOutput"));

		if (preference.equals(getResources().getStringArray(R.array.audio_output_values)[0])) {
			autoOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_auto_on);
		} else if (preference.equals(getResources().getStringArray(R.array.audio_output_values)[1])) {
			bluetoothOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_bluetooth_on);
		} else {
			deviceOutputMode.setLayoutResource(R.layout.element_audio_output_mode_item_device_on);
		}
	}

	/**
	 * Method that handles the radio buttons clicks
	 * 
	 * @param view
	 */
	public void audioButtonsHandler(View view) {

		// The buttons are looked up on every call, and both the row layout and the button itself
		// route to the same case, so tapping either selects the mode and unchecks the other two.
		RadioButton radioAuto = (RadioButton) findViewById(R.id.audio_auto_radio_button);
		RadioButton radioBluetooth = (RadioButton) findViewById(R.id.audio_bluetooth_radio_button);
		RadioButton radioDevice = (RadioButton) findViewById(R.id.audio_device_radio_button);

		switch (view.getId()) {
		case R.id.audio_auto_radio_layout:
		case R.id.audio_auto_radio_button:
			radioAuto.setChecked(true);
			radioBluetooth.setChecked(false);
			radioDevice.setChecked(false);

			// The choice is saved right away, so it persists even if the screen is left without
			// further action.
			preferences.setPreference("audioOutput", Integer.toString(AUDIO_OUTPUT_AUTO_PREF_ID));
			preferences.savePreferences();
			break;

		case R.id.audio_bluetooth_radio_layout:
		case R.id.audio_bluetooth_radio_button:
			radioBluetooth.setChecked(true);
			radioAuto.setChecked(false);
			radioDevice.setChecked(false);

			preferences.setPreference("audioOutput", Integer.toString(AUDIO_OUTPUT_BLUETOOTH_PREF_ID));
			preferences.savePreferences();
			break;

		case R.id.audio_device_radio_layout:
		case R.id.audio_device_radio_button:
			radioDevice.setChecked(true);
			radioBluetooth.setChecked(false);
			radioAuto.setChecked(false);

			preferences.setPreference("audioOutput", Integer.toString(AUDIO_OUTPUT_DEVICE_PREF_ID));
			preferences.savePreferences();
			break;

		// Unknown views change nothing but still reach the volume-key setup below.
		default:
			break;
		}

		// Hard-key volume control is re-enabled after every click, whatever the chosen output.
		AndroidAudioPlayer.enableVolumeAdjustmentFromHardKeys(currentActivity);
	}

	@Override
	protected void onResume() {

		super.onResume();
		ForeverMapApplication globalApplication = (ForeverMapApplication) getApplicationContext();
		ApplicationPreferences applicationPreferences = globalApplication.getApplicationPreferences();
		// The forced-exit flag is reread on each resume; when it is set, none of the window setup
		// runs and the activity either finishes or shows the SD card dialog.
		mustCloseAllActivities = applicationPreferences.getBooleanPreference("forcedExit");

		if (!mustCloseAllActivities) {
			initializeMenuBar();

			if (!preferences.getBooleanPreference("displayFullscreen")) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// In fullscreen, Nook devices need the top bar to take focus explicitly; the null
				// check covers layouts without that bar.
				if (ForeverMapUtils.isNookDevice()) {
					// on Nook devices the focus is moved to the top bar
					RelativeLayout menuBarLayout = (RelativeLayout) findViewById(R.id.top_bar);
					if (menuBarLayout != null) {
						menuBarLayout.setFocusable(true);
						menuBarLayout.setFocusableInTouchMode(true);
						menuBarLayout.requestFocus();
					}
				}
			}

			// The screen is kept on only when timeouts are not allowed, and the flag is cleared
			// otherwise, so toggling the setting takes effect on the next resume.
			if (!preferences.getBooleanPreference("allowScreenTimeout")) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// Attaching here pairs with the detach in onPause, so the shake listener is tied to
			// this activity only while it is in the foreground.
			if (preferences.getBooleanPreference("allowScreenCaptures")) {
				ShakeListener.getInstance().attachActivity(this);
			} else {
				ShakeListener.getInstance().detachActivity();
			}
			AndroidAudioPlayer.enableVolumeAdjustmentFromHardKeys(currentActivity);
		} else {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		}

		// This check runs even during a forced exit; the flag is removed and saved before
		// redirecting, so the jump to the download statuses screen happens only once.
		if (applicationPreferences.getBooleanPreference("startedFromNotification")) {
			applicationPreferences.removePreference("startedFromNotification");
			applicationPreferences.savePreferences();
			finish();
			startActivity(new Intent(BaseActivity.currentActivity, DownloadStatusesActivity.class));
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		ShakeListener.getInstance().detachActivity();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Volume up passes true and volume down false to the mute adjustment, and the event still
		// goes to the base class so the normal volume change happens too.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AndroidAudioPlayer.getInstance().adjustMutedState(true);
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AndroidAudioPlayer.getInstance().adjustMutedState(false);
		}
		return super.onKeyDown(keyCode, event);
	}
}
