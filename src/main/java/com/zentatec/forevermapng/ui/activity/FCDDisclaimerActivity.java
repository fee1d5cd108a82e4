/*
 * Disclaimer screen with a switch bound to the "FCDEnabled" preference. onCreate sets the switch
 * from the stored value unless a forced exit is pending; handleItemsClick saves the switch state
 * when it is tapped and closes the screen on the OK button.
 */
package com.zentatec.forevermapng.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.custom.view.CustomSwitch;

public class FCDDisclaimerActivity extends BaseActivity {

	private CustomSwitch fcdSwitch;
	private ApplicationPreferences prefs;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer_screen_settings_activity);

		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}

		} else {
			showBackButton(true);
			prefs = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences();
			fcdSwitch = (CustomSwitch) findViewById(R.id.fcd_switch);
			fcdSwitch.setChecked(prefs.getBooleanPreference("FCDEnabled"));

			final TextView disclaimerText = (TextView) findViewById(R.id.disclaimer_text);
			disclaimerText.setText(getResources().getString(R.string.activate_fcd_text));
			findViewById(R.id.fcd_disclaimer_activity_title).setSelected(true);
		}
	}

	@Override
	protected void onResume() {

		// prefs is assigned here as well because the forced-exit path in onCreate skips it, and
		// handleItemsClick needs it.
		ForeverMapApplication globalApplication = (ForeverMapApplication) getApplicationContext();
		prefs = globalApplication.getApplicationPreferences();
		super.onResume();
		mustCloseAllActivities = prefs.getBooleanPreference("forcedExit");

		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		}
		startDownloadsActivityWhenFromNotification();
	}

	public void handleItemsClick(final View view) {

		switch (view.getId()) {

		case R.id.ok_button:
			finish();
			break;
		case R.id.fcd_switch:
			// The switch state is read after the tap, so the saved value matches what the user
			// sees.
			prefs.setPreference("FCDEnabled", fcdSwitch.isChecked());
			prefs.savePreferences();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Returning true consumes the menu key so the base class never handles it.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
