/*
 * Shows the settings screen and keeps each entry in step with the shared application preferences.
 * onCreate loads the preference tree from a resource, picks a theme by screen size, and wires each
 * entry to a listener. Checkbox entries copy the new value into the preferences and save them,
 * sometimes applying it at once to the window or map view. Other entries open a child activity,
 * mostly CustomPreferenceListActivity with one of the selector constants as the "custom" extra.
 * onResume re-reads the preferences, rebuilds the summaries those child screens may have changed,
 * applies any storage choice left in StorageHandler's static fields, and reapplies the window
 * flags.
 */
package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapng.model.StorageItem;
import com.zentatec.forevermapng.ui.custom.view.DialogHandler;
import com.zentatec.forevermapng.ui.custom.view.DialogView;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.ShakeListener;
import com.zentatec.forevermapng.util.StorageHandler;
import com.zentatec.forevermapng.util.StringUtils;

import java.io.File;
import java.util.List;

/**
 * This activity displays the application's preferences
 */
public class PreferencesActivity extends PreferencesBaseActivity {

	// selectable preferences
	private Preference maxCacheSizePref;
	/**
	 * Its summary, the current map cache size, is refreshed in onResume only while the map view
	 * and its renderer both exist.
	 */
	private Preference deleteCache;
	/**
	 * Stays null on small screens, because onCreate looks it up only when the screen size is not
	 * SCREENLAYOUT_SIZE_SMALL; only code inside that branch uses it.
	 */
	private CheckBoxPreference fullScreenPref;
	private CheckBoxPreference zoomButtonsPref;
	private CheckBoxPreference scalePref;
	private CheckBoxPreference screenTimeoutPref;
	private CheckBoxPreference wifiLocationWarningPref;
	private Preference languageSelectionPref;
	/**
	 * Kept as a field because onResume may remove this entry from the application category and
	 * later add the same object back.
	 */
	private Preference storageSelectionPref;
	private Preference distanceUnitPref;
	private Preference homeSelectionPref;
	private Preference workSelectionPref;
	private CheckBoxPreference timeFormatPref;
	private Preference audioOutputPref;
	private CheckBoxPreference internetConnectionModePref;
	/**
	 * Assigned only when the device check in onCreate passes; otherwise its whole category is
	 * removed and the field stays null.
	 */
	private Preference deviceIDPref;
	private CheckBoxPreference navigationBackgroundPref;
	private CheckBoxPreference turnableMap;
	/**
	 * Assigned only when hasGpsModule() is false; with a GPS module its category is removed
	 * instead.
	 */
	private Preference locationCacheDelete;
	private Preference routeProfilePref;
	private Preference mapDisplayPref;
	private Preference inTownBufferPref;
	private Preference outOfTownBufferPref;
    /**
     * Its summary is derived in onResume by matching the stored "mapStyles" string against
     * map_styles_list.
     */
    private Preference mapStylePref;
	/**
	 * Tag passed to every Logging.writeLog call in the storage handling of onResume.
	 */
	private static final String TAG = "PreferencesActivity";

	/**
	 * onCreate override
	 *
	 * @param savedInstanceState
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first; the preferences and mapApp fields used below are not
		// assigned anywhere in this class.
		super.onCreate(savedInstanceState);
		currentActivity = this;
		// Every findPreference call below depends on this tree being inflated first. A key missing
		// from the resource returns null, and the cast or setter that follows would then throw.
		addPreferencesFromResource(R.layout.element_preferences_list);
		// The layout must contain the ListView with id android.R.id.list that the preference
		// framework fills; onCreate later sets that list's cache colour hint to 0.
		setContentView(R.layout.preferences_activity);

		// The mask keeps only the size bits of screenLayout. For example, 0x14 masks to 4,
		// SCREENLAYOUT_SIZE_XLARGE. Large and extra-large screens share the xlarge style, and
		// every other size gets the plain one.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			setTheme(R.style.settings_preferences_xlarge);
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			setTheme(R.style.settings_preferences_xlarge);
			break;
		default:
			setTheme(R.style.settings_preferences);
		}

		setActivityTitle(getResources().getString(R.string.menu_bar_item_settings));

		// The full-screen entry is looked up and wired only on screens that are not small, so
		// every later use of fullScreenPref sits inside this block.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
			fullScreenPref = (CheckBoxPreference) findPreference("displayFullscreen");
			// Read once here; it decides only the starting state of the checkbox.
			final boolean isFullScreen = preferences.getBooleanPreference("displayFullscreen");
			fullScreenPref.setChecked(isFullScreen);
			fullScreenPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The checkbox has not yet been updated when this runs, so isChecked() still
					// holds the old state and the values differ on a real toggle. Boolean.valueOf
					// on the string gives true only for "true", ignoring case.
					boolean selectedValue = Boolean.valueOf(newValue.toString());
					boolean existingValue = fullScreenPref.isChecked();
					if (selectedValue != existingValue) {
						fullScreenPref.setChecked(selectedValue);
						// The value is written to the shared preferences object and saved at once,
						// so onResume and other screens see it even if this activity is left right
						// away.
						preferences.setPreference("displayFullscreen", selectedValue);
						preferences.savePreferences();
						if (!selectedValue) {
							// Applied to this window immediately; onResume reapplies the same flag
							// from the stored value each time the activity comes back.
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} else {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							if (ForeverMapUtils.isNookDevice()) {
								// give the focus to the top bar on Nook devices
								RelativeLayout menuBarLayout = (RelativeLayout) findViewById(R.id.top_bar);
								// The top bar may be absent from the current layout, so focus is
								// only moved when it was found.
								if (menuBarLayout != null) {
									menuBarLayout.setFocusable(true);
									menuBarLayout.setFocusableInTouchMode(true);
									menuBarLayout.requestFocus();
								}
							}
						}
					}
					// Returning true lets the framework accept and persist the new checked state
					// as well.
					return true;
				}
			});
			if (!isFullScreen) {
				fullScreenPref.setChecked(false);
			}
		}

		// Same toggle pattern as the other checkboxes: it only stores and saves the value, with no
		// immediate effect on this screen.
		zoomButtonsPref = (CheckBoxPreference) findPreference("zoomButtons");
		zoomButtonsPref.setChecked(preferences.getBooleanPreference("zoomButtons"));
		zoomButtonsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = zoomButtonsPref.isChecked();
				if (selectedValue != existingValue) {
					zoomButtonsPref.setChecked(selectedValue);
					preferences.setPreference("zoomButtons", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});

		scalePref = (CheckBoxPreference) findPreference("scale");
		scalePref.setChecked(preferences.getBooleanPreference("scale"));
		scalePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = scalePref.isChecked();
				if (selectedValue != existingValue) {
					scalePref.setChecked(selectedValue);
					preferences.setPreference("scale", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});

		// Checked means the screen may time out. Checking therefore clears FLAG_KEEP_SCREEN_ON,
		// and unchecking sets it.
		screenTimeoutPref = (CheckBoxPreference) findPreference("allowScreenTimeout");
		// The starting state comes from the stored value; the window flag itself is set again in
		// onResume.
		screenTimeoutPref.setChecked(preferences.getBooleanPreference("allowScreenTimeout"));
		screenTimeoutPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = screenTimeoutPref.isChecked();
				if (selectedValue != existingValue) {
					screenTimeoutPref.setChecked(selectedValue);
					preferences.setPreference("allowScreenTimeout", selectedValue);
					preferences.savePreferences();
					if (selectedValue) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				return true;
			}
		});
		// Only stored and saved; nothing on this screen reacts to the change.
		wifiLocationWarningPref = (CheckBoxPreference) findPreference("wirelessLocationWarning");
		wifiLocationWarningPref.setChecked(preferences.getBooleanPreference("wirelessLocationWarning"));
		wifiLocationWarningPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = wifiLocationWarningPref.isChecked();
				if (selectedValue != existingValue) {
					wifiLocationWarningPref.setChecked(selectedValue);
					preferences.setPreference("wirelessLocationWarning", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});

		// Opens the shared list screen with selector MAX_MAP_CACHE (6). The chosen index is read
		// back from the preferences in onResume to build the summary.
		maxCacheSizePref = findPreference("mapMaxCacheSize");
		maxCacheSizePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				// The "custom" extra is the selector that tells CustomPreferenceListActivity which
				// list to show.
				intent.putExtra("custom", MAX_MAP_CACHE);
				startActivity(intent);
				return true;
			}
		});

		// Opens the shared list screen with selector DELETE_CACHE (5); onResume then shows the
		// renderer's cache size as this entry's summary.
		deleteCache = findPreference("clearMapCache");
		deleteCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", DELETE_CACHE);
				startActivity(intent);
				return true;
			}
		});

		// Selector DISTANCE_UNIT (2). The result affects both this summary and the speed unit that
		// updateOverspeedPrefs uses.
		distanceUnitPref = findPreference("distanceUnit");
		distanceUnitPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", DISTANCE_UNIT);
				startActivity(intent);
				return true;
			}
		});

		languageSelectionPref = findPreference("selectedLanguage");
		// The summary is the name the DAO's code-to-name mapping gives for the stored language
		// code. It is set only here, not in onResume.
		languageSelectionPref.setSummary(mapApp.getSoundFilesGroupDAO().getAllLanguageCodesAndNames().get(preferences.getStringPreference("selectedLanguage")));
		languageSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(PreferencesActivity.this, LanguageChooseActivity.class);
				startActivity(intent);
				// Unlike the other click listeners this returns false, reporting the click as not
				// handled, after starting the language screen.
				return false;
			}
		});

		// Selector SELECT_STORAGE (7). onResume picks up the resulting choice through
		// StorageHandler.newSelectedStoragePath.
		storageSelectionPref = findPreference("selectedStorage");
		storageSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", SELECT_STORAGE);
				startActivity(intent);
				return true;
			}
		});

		// ShareActivity is started with plain startActivity, so it learns which place to pick only
		// from the request-code extra. That extra is REQUEST_CODE_SELECT_HOME_PLACE here.
		homeSelectionPref = findPreference("userHomePlace");
		homeSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent nextIntent = new Intent(PreferencesActivity.this, ShareActivity.class);
				nextIntent.putExtra(ActivitiesRequestCodes.KEY_REQUEST_CODE, ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
				startActivity(nextIntent);
				return true;
			}
		});

		// Same as the home entry, but with REQUEST_CODE_SELECT_WORK_PLACE as the extra.
		workSelectionPref = findPreference("userWorkPlace");
		workSelectionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent nextIntent = new Intent(PreferencesActivity.this, ShareActivity.class);
				nextIntent.putExtra(ActivitiesRequestCodes.KEY_REQUEST_CODE, ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
				startActivity(nextIntent);
				return true;
			}
		});

		// Only stored and saved; no immediate action is taken here.
		navigationBackgroundPref = (CheckBoxPreference) findPreference("navigationBackgroundMode");
		navigationBackgroundPref.setChecked(preferences.getBooleanPreference("navigationBackgroundMode"));
		navigationBackgroundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = navigationBackgroundPref.isChecked();
				if (selectedValue != existingValue) {
					navigationBackgroundPref.setChecked(selectedValue);
					preferences.setPreference("navigationBackgroundMode", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});

		timeFormatPref = (CheckBoxPreference) findPreference("timeFormat");
		timeFormatPref.setChecked(preferences.getBooleanPreference("timeFormat"));
		// Checked means the 24-hour format; unchecked shows the 12-hour label.
		timeFormatPref
				.setSummary(preferences.getBooleanPreference("timeFormat") ? getResources().getString(R.string.time_format_24h) : getResources().getString(R.string.time_format_12h));
		timeFormatPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = timeFormatPref.isChecked();
				if (selectedValue != existingValue) {
					timeFormatPref.setChecked(selectedValue);
					// The summary is updated inside the listener because onResume does not refresh
					// this entry.
					timeFormatPref.setSummary(selectedValue ? getResources().getString(R.string.time_format_24h) : getResources().getString(R.string.time_format_12h));
					preferences.setPreference("timeFormat", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});

		audioOutputPref = findPreference("audioOutput");
		// The stored "audioOutput" is a numeric string used as an index. For example, "1" selects
		// the second entry of audio_output_list. A non-numeric value throws NumberFormatException
		// and an index past the end throws ArrayIndexOutOfBoundsException.
		audioOutputPref.setSummary(getResources().getStringArray(R.array.audio_output_list)[Integer.parseInt(preferences.getStringPreference("audioOutput"))]);
		audioOutputPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, AudioOutputPreferenceActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// Checked means online mode; the summary shows the online or offline label to match.
		internetConnectionModePref = (CheckBoxPreference) findPreference("networkConnectivityStatusEnabled");
		if ("paid".equals("trial")) {
			PreferenceCategory appPreferencesCategory = (PreferenceCategory) findPreference(APPLICATION_PREFERENCES);
			appPreferencesCategory.removePreference(internetConnectionModePref);
		} else {
			internetConnectionModePref.setChecked(preferences.getBooleanPreference("networkConnectivityStatusEnabled"));
			internetConnectionModePref.setSummary(preferences.getBooleanPreference("networkConnectivityStatusEnabled") ? getResources().getString(R.string.online_mode) : getResources().getString(
					R.string.offline_mode));
			internetConnectionModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// final so the anonymous listener code below can capture it.
					final boolean selectedValue = Boolean.valueOf(newValue.toString());
					boolean existingValue = internetConnectionModePref.isChecked();
					if (selectedValue != existingValue) {
						internetConnectionModePref.setChecked(selectedValue);

						// The trip recorder's onboard mode is set to the opposite of online mode.
						// The hasInstance check means this never creates a recorder.
						if (FCDTripRecorder.hasInstance()) {
							FCDTripRecorder.getInstance().setonboardmode(!selectedValue);
						}

						preferences.setPreference("networkConnectivityStatusEnabled", selectedValue);
						preferences.savePreferences();

						// Going offline stops the location search thread held by BaseActivity. If
						// that thread is not inside a search cycle, MapWorkflowActivity is also
						// told to hide its loading indicator.
						if (!selectedValue) {
							internetConnectionModePref.setSummary(getResources().getString(R.string.offline_mode));
							if (BaseActivity.skyhookLocationsThread != null) {
								if (!BaseActivity.skyhookLocationsThread.makesASearchCycle()) {
									MapWorkflowActivity.hideLoadingIndicator = true;
								}
								BaseActivity.skyhookLocationsThread.stopSearchForLocation();
							}

							// A running download is paused by setting the static isPaused flag
							// while holding the lock on DownloadActivity.selectedResources, so the
							// change is ordered with other code synchronizing on that object.
							if ((DownloadActivity.downloadThread != null) && DownloadActivity.downloadThread.isAlive()) {
								synchronized (DownloadActivity.selectedResources) {
									ResourcesDownloadThread.isPaused = true;
								}
							}

							// Toasts use currentActivity as the context, and the map view switches
							// to offline rendering.
							Toast.makeText(currentActivity, getResources().getString(R.string.application_offline_status), Toast.LENGTH_LONG).show();
							mapApp.getMapView().setOnlineMode(false);
						} else {
							internetConnectionModePref.setSummary(getResources().getString(R.string.online_mode));
							Toast.makeText(currentActivity, getResources().getString(R.string.application_online_status), Toast.LENGTH_LONG).show();
							mapApp.getMapView().setOnlineMode(true);
							// Going online shows the update dialog only if a map update was
							// flagged earlier through "mapUpdateNeeded".
							if (preferences.getBooleanPreference("mapUpdateNeeded")) {
								displayUpdateDialog();
							}
						}
					}
					return true;
				}
			});
		}

		// The device ID entries exist only when ForeverMapUtils.isGoogleDevice() returns true; on
		// any other device the "udidSettings" group is removed from the screen.
		if (ForeverMapUtils.isGoogleDevice()) {
			final Resources resources = getResources();
			// The ID is fetched once here and captured by both the dialog text and the clipboard
			// copy.
			final String deviceIDString = ForeverMapUtils.getUserId();
			deviceIDPref = findPreference("deviceID");
			// This only sets the entry's default value; the summary shown is the fixed
			// device_id_message text.
			deviceIDPref.setDefaultValue(preferences.getStringPreference("deviceID"));
			deviceIDPref.setSummary(resources.getString(R.string.device_id_message));
			deviceIDPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final DialogView dialog = new DialogView();
					// The two trailing labels are cancel and copy. In the handler, action 12
					// copies the ID without closing the dialog, and action 11 dismisses it.
					dialog.createDialog(PreferencesActivity.this, (byte) 6, resources.getString(R.string.device_id_title), deviceIDString,
							new DialogHandler() {

								@Override
								public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
									if (actionType == 12) {
										// copy to clipboard
										if (android.os.Build.VERSION.SDK_INT < 11) {
											// Below API level 11 the older text ClipboardManager
											// is used; newer levels set a ClipData whose label is
											// "Copied Text".
											android.text.ClipboardManager clipboard = (android.text.ClipboardManager) PreferencesActivity.this.getSystemService(CLIPBOARD_SERVICE);
											clipboard.setText(deviceIDString);
										} else {
											android.content.ClipboardManager clipboard = (android.content.ClipboardManager) PreferencesActivity.this
													.getSystemService(CLIPBOARD_SERVICE);
											android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", deviceIDString);
											clipboard.setPrimaryClip(clip);
										}

									} else if (actionType == 11) {
										dialog.dismiss();
									}
								}
							}, null, null, true, resources.getString(R.string.cancel_label), resources.getString(R.string.copy));

					return true;
				}
			});
		} else {
			// Removes the whole device ID group, so deviceIDPref is never looked up on these
			// devices.
			getPreferenceScreen().removePreference(findPreference("udidSettings"));
		}

		// add activity to wipe activities list
		BaseActivity.currentActivity = this;
		// Registers this screen in BaseActivity's list of open activities.
		BaseActivity.addActivity(this, PreferencesActivity.class);

		// Checking enables map rotation on the application's map view. Unchecking also turns the
		// map back to north.
		turnableMap = (CheckBoxPreference) findPreference("turnableMap");
		turnableMap.setChecked(preferences.getBooleanPreference("turnableMap"));
		turnableMap.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = turnableMap.isChecked();
				if (selectedValue != existingValue) {
					turnableMap.setChecked(selectedValue);
					preferences.setPreference("turnableMap", selectedValue);
					preferences.savePreferences();

					((ForeverMapApplication) getApplication()).getMapView().activateRotateMap(selectedValue);
					// When rotation is switched off, the map mode is reset to 0 if it was anything
					// else, so the map is left unrotated.
					if (!selectedValue) {
						((ForeverMapApplication) getApplication()).getMapView().rotateTheMapToNorth();
						ForeverMapApplication fma = (ForeverMapApplication) getApplicationContext();
						if (fma.getMapMode() != 0) {
							fma.setMapMode((byte) 0);
						}
					}
				}
				return true;
			}
		});

		// The location cache entries are offered only on devices without a GPS module. The summary
		// shows the current cache size converted to a readable string.
		if (!hasGpsModule()) {
			final Resources resources = getResources();
			locationCacheDelete = findPreference("clearLocationCache");
			locationCacheDelete.setSummary(getResources().getString(R.string.location_cache_size_label) + " "
					+ StringUtils.convertBytesToStringRepresentation(ForeverMapUtils.getLocatingCacheSize(PreferencesActivity.this)));

			// The confirm dialog's trailing labels are cancel and clear. Action 12 clears the
			// cache and action 11 only dismisses.
			locationCacheDelete.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final DialogView dialog = new DialogView();
					dialog.createDialog(PreferencesActivity.this, (byte) 6, resources.getString(R.string.clear_location_dialog_title), resources
							.getString(R.string.clear_location_dialog_message), new DialogHandler() {

						@Override
						public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {

							// After clearing, the size is measured again, so the summary shows
							// whatever remains rather than assuming zero.
							if (actionType == 12) {
								// delete cache
								ForeverMapUtils.clearLocatingCache(PreferencesActivity.this);
								locationCacheDelete.setSummary(resources.getString(R.string.location_cache_size_label) + " "
										+ StringUtils.convertBytesToStringRepresentation(ForeverMapUtils.getLocatingCacheSize(PreferencesActivity.this)));
								dialog.dismiss();
							} else if (actionType == 11) {
								dialog.dismiss();
							}
						}
					}, null, null, true, resources.getString(R.string.cancel_label), resources.getString(R.string.clear_cache_label));

					return true;
				}
			});
		} else {
			// With a GPS module the whole "locationCacheSettings" group is removed, leaving
			// locationCacheDelete null.
			getPreferenceScreen().removePreference(findPreference("locationCacheSettings"));
		}

		((ListView) findViewById(android.R.id.list)).setCacheColorHint(0);

		// Opens PreferencesDebugActivity from the "show_debug_screen" entry.
		Preference debugScreen = findPreference("show_debug_screen");
		debugScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent intent = new Intent(PreferencesActivity.this, PreferencesDebugActivity.class);
				startActivity(intent);
				return true;
			}
		});

		if ("production".equals("staging") || "production".equals("production")) {
			PreferenceCategory debugSettings = (PreferenceCategory) findPreference("debugSettings");
			getPreferenceScreen().removePreference(debugSettings);
		}

		// The disclaimer screen gets atFirstStart=false, marking this as a visit from settings.
		Preference fcdDisclaimer = findPreference("fcdDisclaimer");
		fcdDisclaimer.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent disclaimerIntent = new Intent(PreferencesActivity.this, FCDDisclaimerActivity.class);
				disclaimerIntent.putExtra("atFirstStart", false);
				startActivity(disclaimerIntent);
				return true;
			}
		});

		// Selector ROUTE_PROFILE (3). onResume shows the stored numeric string as an index into
		// route_profile_list.
		routeProfilePref = findPreference("routeProfile");
		routeProfilePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", ROUTE_PROFILE);
				startActivity(intent);
				return true;
			}
		});

		// Kept as a final local rather than a field because only its own listener uses it.
		final CheckBoxPreference tollRoadsPref = (CheckBoxPreference) findPreference("avoidTollRoads");
		tollRoadsPref.setChecked(preferences.getBooleanPreference("avoidTollRoads"));
		tollRoadsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = tollRoadsPref.isChecked();
				if (selectedValue != existingValue) {
					tollRoadsPref.setChecked(selectedValue);
					preferences.setPreference("avoidTollRoads", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});
		// Same toggle pattern as avoidTollRoads, stored under "avoidHighways".
		final CheckBoxPreference avoidHighwaysPref = (CheckBoxPreference) findPreference("avoidHighways");
		avoidHighwaysPref.setChecked(preferences.getBooleanPreference("avoidHighways"));
		avoidHighwaysPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean selectedValue = Boolean.valueOf(newValue.toString());
				boolean existingValue = avoidHighwaysPref.isChecked();
				if (selectedValue != existingValue) {
					avoidHighwaysPref.setChecked(selectedValue);
					preferences.setPreference("avoidHighways", selectedValue);
					preferences.savePreferences();
				}
				return true;
			}
		});

		// Selector MAP_DISPLAY (4). onResume shows the stored string itself as the summary,
		// without any lookup.
		mapDisplayPref = findPreference("mapDisplayInNavigation");
		mapDisplayPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", MAP_DISPLAY);
				startActivity(intent);
				return true;
			}
		});

		// Selector IN_TOWN_OVERSPEED_BUFFERS (0); its summary is built by updateOverspeedPrefs.
		inTownBufferPref = findPreference("inTown");
		inTownBufferPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", IN_TOWN_OVERSPEED_BUFFERS);
				startActivity(intent);
				return true;
			}
		});

		// Selector OUT_TOWN_OVERSPEED_BUFFERS (1); its summary is built by updateOverspeedPrefs.
		outOfTownBufferPref = findPreference("outOfTown");
		outOfTownBufferPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
				intent.putExtra("custom", OUT_TOWN_OVERSPEED_BUFFERS);
				startActivity(intent);
				return true;
			}
		});

        // This final local shadows the inherited mapApp for the rest of onCreate so the listener
        // below can capture it.
        final ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        final CheckBoxPreference autoNightPref = (CheckBoxPreference) findPreference("autoNight");
        autoNightPref.setChecked(preferences.getBooleanPreference("autoNight"));
        autoNightPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = autoNightPref.isChecked();
                if (selectedValue != existingValue) {
                    autoNightPref.setChecked(selectedValue);
                    // The styles path is read before and after saving the new value, so the save
                    // must happen between the two calls. The map style is reloaded only when the
                    // two paths differ, so a toggle that leaves the path unchanged costs no
                    // reload.
                    String formerStyle = ForeverMapUtils.getStylesFilesPath(mapApp);
                    preferences.setPreference("autoNight", selectedValue);
                    preferences.savePreferences();
                    String newStyle = ForeverMapUtils.getStylesFilesPath(mapApp);
                    if (!formerStyle.equals(newStyle)) {
                        mapApp.getMapView().updateMapStyle();
                    }
                }
                return true;
            }
        });

        // Selector MAP_STYLES (8); onResume turns the stored choice into a day, night, outdoor or
        // simple label.
        mapStylePref = findPreference("mapStyles");
        mapStylePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, CustomPreferenceListActivity.class);
                intent.putExtra("custom", MAP_STYLES);
                startActivity(intent);
                return true;
            }
        });
    }

	/**
	 * onResume override
	 */
	@Override
	protected void onResume() {
		// The preferences field is reassigned from the application on every resume before anything
		// reads it.
		super.onResume();
		ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
		preferences = mapApp.getApplicationPreferences();
		// When a forced exit is flagged, all summary and storage work is skipped and only the else
		// branch near the end runs.
		mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
		if (!mustCloseAllActivities) {

			// The stored unit is compared with entries 0 and 1 of distance_unit_list. Any other
			// value, including a third entry, falls through to the miles and yards label.
			if (preferences.getStringPreference("distanceUnit").equals(getResources().getStringArray(R.array.distance_unit_list)[0])) {
				distanceUnitPref.setSummary(getResources().getString(R.string.km_m_label));
			} else if (preferences.getStringPreference("distanceUnit").equals(getResources().getStringArray(R.array.distance_unit_list)[1])) {
				distanceUnitPref.setSummary(getResources().getString(R.string.mi_ft_label));
			} else {
				distanceUnitPref.setSummary(getResources().getString(R.string.mi_yd_label));
			}

            // Entries 0, 1 and 2 of map_styles_list map to day, night and outdoor; any other
            // stored value shows the simple label.
            if (preferences.getStringPreference("mapStyles").equals(getResources().getStringArray(R.array.map_styles_list)[0])) {
                mapStylePref.setSummary(getResources().getString(R.string.map_mode_day));
            } else if (preferences.getStringPreference("mapStyles").equals(getResources().getStringArray(R.array.map_styles_list)[1])) {
                mapStylePref.setSummary(getResources().getString(R.string.map_mode_night));
            } else if (preferences.getStringPreference("mapStyles").equals(getResources().getStringArray(R.array.map_styles_list)[2])) {
                mapStylePref.setSummary(getResources().getString(R.string.map_mode_outdoor));
            } else {
                mapStylePref.setSummary(getResources().getString(R.string.map_mode_simple));
            }

			// Without a map view or renderer the cache summary keeps whatever it showed before.
			if (mapApp.getMapView() != null && mapApp.getMapView().getMapRenderer() != null) {
				deleteCache.setSummary(getResources().getString(R.string.map_cache_size_label)
						+ " "
						+ StringUtils.convertBytesToStringRepresentation(mapApp.getMapView().getMapRenderer().getcachesize()));
			}
			// "mapMaxCacheSize" is an int index into max_mapcache_array. For example, index 2
			// gives the third number followed by a space and the MB label.
			maxCacheSizePref.setSummary(getResources().getIntArray(R.array.max_mapcache_array)[preferences.getIntPreference("mapMaxCacheSize")] + " "
					+ getResources().getString(R.string.mb_label));
			// Both entries store numeric strings that index their string arrays, with the same
			// parse and bounds failures as in onCreate.
			routeProfilePref.setSummary(getResources().getStringArray(R.array.route_profile_list)[Integer.parseInt(preferences.getStringPreference("routeProfile"))]);
			audioOutputPref.setSummary(getResources().getStringArray(R.array.audio_output_list)[Integer.parseInt(preferences.getStringPreference("audioOutput"))]);
			mapDisplayPref.setSummary(preferences.getStringPreference("mapDisplayInNavigation"));

			// Called after the distance unit is known, because the overspeed summaries take their
			// speed unit from it.
			updateOverspeedPrefs();

			StringBuilder mapsPath = new StringBuilder();
			// mapsPath and storageRemoved are handed to StorageHandler.getAvailableStorages. The
			// code below reads mapsPath as the maps location and storageRemoved[0] as a flag, so
			// the one-element array acts as an output slot.
			final String[] paths = ForeverMapUtils.availableStorageChecking();
			final boolean[] storageRemoved = new boolean[1];
			final List<StorageItem> availableStorages = StorageHandler.getAvailableStorages(paths, mapsPath, false, storageRemoved, true);

			if (storageRemoved[0]) {
				Toast.makeText(this, getResources().getString(R.string.removable_storage_not_present), Toast.LENGTH_LONG).show();
			}

			// if a storage was selected
			if (StorageHandler.newSelectedStoragePath != null) {
				// A non-null newSelectedStoragePath means a storage was picked since the last
				// resume; it is cleared after this branch so the choice is applied once.
				Logging.writeLog(TAG, "Storage was changed or pre-selected again !", 0);

				// get how many storage paths are set in NG
				final int size = ((ForeverMapApplication) getApplicationContext()).getExistingStoragesSize();
				final boolean currentStorageAlreadyContained = ((ForeverMapApplication) getApplicationContext()).containsCurrentNGStorage();

				// if current storage has no id in NG yet
				if (!currentStorageAlreadyContained) {
					Logging.writeLog(TAG, "Current storage is not set in NG yet => try to add it", 0);

					// add the current storage as a new path and check if succeeded
					StringBuilder fullStoragePath = new StringBuilder(mapsPath.toString());
					// The renderer is given the maps path with "/Maps" appended, while
					// "currentMapStoragePath" stores the path without it. For example, a mapsPath
					// X is registered as X/Maps.
					fullStoragePath.append("/").append("Maps");
					int storageID = ((ForeverMapApplication) getApplicationContext()).getMapView().addStoragePath(fullStoragePath.toString());

					// -1 signals that the renderer could not add the path; nothing is saved in
					// that case.
					if (storageID != -1) {
						Logging.writeLog(TAG, "Current storage succesfully added in NG ; storage id = " + storageID, 0);
						// now change to currently selected storage and check if succeeded
						final boolean changed = ((ForeverMapApplication) getApplicationContext()).getMapView().changeStoragePath(storageID);
						if (changed) {
							Logging.writeLog(TAG, "Current storage succesfully changed in NG", 0);

							// make sure we have the correct info saved
							((ForeverMapApplication) getApplicationContext()).addNGStorage(size, StorageHandler.selectedStorageType);
							Logging.writeLog(TAG, "Selected maps path (added also in NG library) = " + mapsPath.toString(), 0);
							preferences.setPreference("currentMapStoragePath", mapsPath.toString());
							preferences.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
							preferences.savePreferences();

							// recreate temporary folder
							final String temporaryFolderPath = ForeverMapUtils.getTemporaryPathForDownloadingResource(PreferencesActivity.this);
							if (temporaryFolderPath != null) {
								final File tempFile = new File(temporaryFolderPath);
								if (tempFile.exists()) {
									tempFile.delete();
								}
								tempFile.mkdirs();
							}

							// update indexes
							int index = 0;
							// The first storage whose type matches the selection sets the index.
							// With no match, selectedStorageIndex keeps its previous value.
							for (StorageItem currentStorageItem : availableStorages) {
								if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
									StorageHandler.selectedStorageIndex = index;
									break;
								}
								index++;
							}

							// update storage preference text
							if (StorageHandler.selectedStorageIndex < (availableStorages.size())) {
								// The summary is updated only while the index is below the list
								// size, so an index left from a longer list is not used.
								storageSelectionPref.setSummary(availableStorages.get(StorageHandler.selectedStorageIndex).getStorageName());
							}
						} else {
							Logging.writeLog(TAG, "Error ; Current storage wasn't changed in NG", 0);
						}
					} else {
						Logging.writeLog(TAG, "Error ; Current storage wasn't be added in NG", 0);
					}
				} else {
					Logging.writeLog(TAG, "Storage of type = " + StorageHandler.selectedStorageType + " is already set in NG", 0);
					// find the storage ID in NG
					int storageID = ((ForeverMapApplication) getApplicationContext()).getStorageID(StorageHandler.selectedStorageType);
					Logging.writeLog(TAG, "Change storage in NG to id = " + storageID, 0);
					if (storageID != -1) {
						// change to this storage
						final boolean changed = ((ForeverMapApplication) getApplicationContext()).getMapView().changeStoragePath(storageID);
						// Same save and index rebuild as the add branch, but without recreating
						// the temporary folder.
						if (changed) {
							Logging.writeLog(TAG, "Current storage succesfully changed in NG", 0);

							// make sure we have the correct info saved
							((ForeverMapApplication) getApplicationContext()).addNGStorage(size, StorageHandler.selectedStorageType);
							Logging.writeLog(TAG, "Selected maps path (added also in NG library) = " + mapsPath.toString(), 0);
							preferences.setPreference("currentMapStoragePath", mapsPath.toString());
							preferences.setPreference("chosenStorageType", StorageHandler.selectedStorageType);
							preferences.savePreferences();

							// update indexes
							int index = 0;
							for (StorageItem currentStorageItem : availableStorages) {
								if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
									StorageHandler.selectedStorageIndex = index;
									break;
								}
								index++;
							}

							// update storage preference text
							if (StorageHandler.selectedStorageIndex < (availableStorages.size())) {
								storageSelectionPref.setSummary(availableStorages.get(StorageHandler.selectedStorageIndex).getStorageName());
							}
						} else {
							Logging.writeLog(TAG, "Error ; Current storage wasn't changed in NG", 0);
						}
					} else {
						Logging.writeLog(TAG, "Error ; Current storage wasn't retrieved from application !!!", 0);
					}
				}
				// reset variable for next iteration
				StorageHandler.newSelectedStoragePath = null;
			} else {
				// get selected storage preference
				StorageHandler.selectedStorageType = (byte) preferences.getIntPreference("chosenStorageType");
				Logging.writeLog(TAG, "The storage was not changed ; must reconstruct the storage index ; " + "Selected storage type = " + StorageHandler.selectedStorageType,
						0);

				// The index is rebuilt only for a positive type; for 0 or less the existing
				// selectedStorageIndex is kept.
				if (StorageHandler.selectedStorageType > 0) {
					// if user didn't change the storage path, reconstruct the index for the storage
					// update indexes
					int index = 0;
					for (StorageItem currentStorageItem : availableStorages) {
						if (currentStorageItem.getStorageType() == StorageHandler.selectedStorageType) {
							StorageHandler.selectedStorageIndex = index;
							break;
						}
						index++;
					}
				}

				// update storage preference text
				if (StorageHandler.selectedStorageIndex < (availableStorages.size())) {
					storageSelectionPref.setSummary(availableStorages.get(StorageHandler.selectedStorageIndex).getStorageName());
				}
			}

			// The storage entry is removed when exactly one storage is available. In every other
			// case, including an empty list, it is added back if an earlier resume removed it, and
			// enabled.
			PreferenceCategory appPreferencesCategory = (PreferenceCategory) findPreference(APPLICATION_PREFERENCES);
			// if only one path delete the storage preference
			if (availableStorages.size() == 1) {
				appPreferencesCategory.removePreference(storageSelectionPref);
			} else {
				Preference newStorageSelectionPref = appPreferencesCategory.findPreference("selectedStorage");
				if (newStorageSelectionPref == null) {
					appPreferencesCategory.addPreference(storageSelectionPref);
				}
				// with more than one storage path the storage selection is enabled
				storageSelectionPref.setEnabled(true);
			}

			// The menu bar is set up on every resume that is not a forced exit.
			initializeMenuBar();

			// if display fullscreen property is unchecked, remove the flag for fullscreen
			// else the flag will be set and special configurations will be made for Nook devices
			if (!preferences.getBooleanPreference("displayFullscreen")) {
				// Reapplied on each resume, so the stored value overrides any flag left on this
				// window.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (ForeverMapUtils.isNookDevice()) {
					// give the focus to the top bar on Nook devices
					RelativeLayout menuBarLayout = (RelativeLayout) findViewById(R.id.top_bar);
					if (menuBarLayout != null) {
						menuBarLayout.setFocusable(true);
						menuBarLayout.setFocusableInTouchMode(true);
						menuBarLayout.requestFocus();
					}
				}
			}

			// if screen timeout is not allowed, keep screen on
			if (!preferences.getBooleanPreference("allowScreenTimeout")) {
				// Unchecked "allowScreenTimeout" keeps the screen on; checked clears the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// if allow screen captures is unchecked, the shake listener is not attached to the activities
			if (!preferences.getBooleanPreference("allowScreenCaptures")) {
				// Allowing screen captures attaches the shared ShakeListener to this activity;
				// otherwise it is detached.
				ShakeListener.getInstance().detachActivity();
			} else {
				ShakeListener.getInstance().attachActivity(this);
			}

		} else {
			// During a forced exit this screen finishes if the storage dialog was already shown;
			// otherwise it shows that dialog.
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		}
		// Checked after both branches, so it runs even during a forced exit. The flag is removed
		// and saved before finishing, so the next resume does not redirect again;
		// DownloadStatusesActivity is then started from BaseActivity.currentActivity.
		if (preferences.getBooleanPreference("startedFromNotification")) {
			preferences.removePreference("startedFromNotification");
			preferences.savePreferences();
			finish();
			startActivity(new Intent(BaseActivity.currentActivity, DownloadStatusesActivity.class));
		}
	}

	/**
	 * Updates summary of overspeed preferences
	 */
	private void updateOverspeedPrefs() {
		// Entries 0 and 1 of the buffer array are shown as they are. Any other index gets the
		// speed unit and the over-limit label appended. For example, if entry 3 were "10", the
		// summary would be "10", the unit string and the label joined by spaces.
		String[] bufferValues = getResources().getStringArray(R.array.overspeed_warning_buffer_values);

		String speedUnitString = null;
		if (preferences.getStringPreference("distanceUnit").equals(getResources().getStringArray(R.array.distance_unit_list)[0])) {
			// km/h is used only when the distance unit is entry 0 of distance_unit_list; both
			// other units get mph.
			speedUnitString = mapApp.getResources().getString(R.string.kilometers_per_hour);
		} else {
			speedUnitString = mapApp.getResources().getString(R.string.miles_per_hour);
		}

		// The stored int is used directly as an index, so it must lie within
		// overspeed_warning_buffer_values.
		int currentSelected = preferences.getIntPreference("inTown");
		if ((currentSelected == 0) || (currentSelected == 1)) {
			inTownBufferPref.setSummary(bufferValues[currentSelected]);
		} else {
			inTownBufferPref.setSummary(bufferValues[currentSelected] + " " + speedUnitString + " " + getResources().getString(R.string.over_limit_label));
		}

		currentSelected = preferences.getIntPreference("outOfTown");
		if ((currentSelected == 0) || (currentSelected == 1)) {
			outOfTownBufferPref.setSummary(bufferValues[currentSelected]);
		} else {
			outOfTownBufferPref.setSummary(bufferValues[currentSelected] + " " + speedUnitString + " " + getResources().getString(R.string.over_limit_label));
		}
	}

	/** delete cache selection */
	public static final int DELETE_CACHE = 5;
	/** max map cache size selection */
	public static final int MAX_MAP_CACHE = 6;
	/** distance unit selection */
	public static final int DISTANCE_UNIT = 2;
	/** route profile selection */
	public static final int ROUTE_PROFILE = 3;
	/** map display in search navigation selection */
	public static final int MAP_DISPLAY = 4;
	/** in town overspeed buffers selection */
	public static final int IN_TOWN_OVERSPEED_BUFFERS = 0;
	/** out town overspeed buffers selection */
	public static final int OUT_TOWN_OVERSPEED_BUFFERS = 1;
	/** select storage */
	public static final int SELECT_STORAGE = 7;
    /** map styles */
    public static final int MAP_STYLES = 8;

	/** key of the application preferences category */
	private static String APPLICATION_PREFERENCES = "appPreferences";

	/**
	 * Holds the same "selectedStorage" key that onCreate and onResume pass as a literal.
	 */
	private static final String SELECTED_STORAGE = "selectedStorage";

}
