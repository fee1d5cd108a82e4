/*
 * Builds a settings screen of debug options from a preference resource, fills each widget from the
 * application's stored preferences and writes user changes back through that same object. Every
 * editable checkbox and the navigation list use one pattern: read the new value, compare it with
 * the widget's current state, and only on a real change update the widget, store the value under
 * the key it was read from, and save. The screen-capture toggle also attaches or detaches the
 * shared ShakeListener, and read-only entries show a map revision number, the chosen device type
 * and two route timings. onResume re-fetches the preferences object, then either re-applies window
 * flags and the shake listener or, when a forced exit is flagged, finishes or shows the SD card
 * dialog.
 */
package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.ShakeListener;

/**
 * This class handles the setting that also contains debug options
 */
public class PreferencesDebugActivity extends PreferencesBaseActivity {

    public static final String NAVIGATION_REAL_TYPE = "Real";

    public static final String NAVIGATION_SIMULATION_TYPE = "Simulation";

    public static final String NAVIGATION_FILE_TYPE = "File";

    private CheckBoxPreference showAlternativeRoutes;

    private CheckBoxPreference showDebugFpsPref;

    private CheckBoxPreference showDebugPositionPref;

    private CheckBoxPreference showDebugZoomPref;

    private CheckBoxPreference showDebugAccuracyPref;

    private CheckBoxPreference allowCaptureScreenPref;

    private CheckBoxPreference selfPosButtonPref;

    /**
     * Copied from the "forcedExit" preference on each resume; when true, onResume skips all window
     * setup and either finishes or shows the SD card dialog.
     */
    private boolean mustCloseAllActivities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated before any findPreference call below; if a key
        // were missing from the resource, findPreference would return null and the following
        // setChecked call would throw.
        addPreferencesFromResource(R.layout.element_preferences_debug_list);

        setContentView(R.layout.preferences_debug_activity);
        setTheme(R.style.settings_preferences);
        // Both references are set because the screen-capture listener passes currentActivity to
        // ShakeListener, while the notification branch in onResume builds its Intent from
        // BaseActivity.currentActivity.
        currentActivity = this;
        BaseActivity.currentActivity = this;
        BaseActivity.addActivity(this, PreferencesDebugActivity.class);
        showBackButton(true);
        setActivityTitle(getResources().getString(R.string.debug_pref_title));
        showAlternativeRoutes = (CheckBoxPreference) findPreference("showAlternativeRoutes");
        // The preferences field must already be non-null here; inside this class it is only
        // assigned in onResume, which runs after onCreate.
        showAlternativeRoutes.setChecked(preferences.getBooleanPreference("showAlternativeRoutes"));
        showAlternativeRoutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Boolean.valueOf parses the text case-insensitively, so "true" or "TRUE" gives
                // true and any other text, such as "yes", gives false.
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showAlternativeRoutes.isChecked();
                // The guard skips the widget update and the save when the value did not change, so
                // toggling to the current state causes no disk write.
                if (selectedValue != existingValue) {
                    showAlternativeRoutes.setChecked(selectedValue);
                    preferences.setPreference("showAlternativeRoutes", selectedValue);
                    preferences.savePreferences();
                }
                // Returning true accepts the change, so the framework also applies the new value
                // to the preference itself.
                return true;
            }
        });
        // Same compare-then-save pattern as above; the key string appears three times (lookup,
        // read, write) and all three must match or the checkbox will show and save different
        // entries.
        showDebugFpsPref = (CheckBoxPreference) findPreference("showDebugFPSInfo");
        showDebugFpsPref.setChecked(preferences.getBooleanPreference("showDebugFPSInfo"));
        showDebugFpsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugFpsPref.isChecked();
                if (selectedValue != existingValue) {
                    showDebugFpsPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugFPSInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // Same pattern, for the key "showDebugPositionInfo".
        showDebugPositionPref = (CheckBoxPreference) findPreference("showDebugPositionInfo");
        showDebugPositionPref.setChecked(preferences.getBooleanPreference("showDebugPositionInfo"));
        showDebugPositionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugPositionPref.isChecked();
                if (selectedValue != existingValue) {
                    showDebugPositionPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugPositionInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // Same pattern, for the key "showDebugZoomInfo".
        showDebugZoomPref = (CheckBoxPreference) findPreference("showDebugZoomInfo");
        showDebugZoomPref.setChecked(preferences.getBooleanPreference("showDebugZoomInfo"));
        showDebugZoomPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugZoomPref.isChecked();
                if (selectedValue != existingValue) {
                    showDebugZoomPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugZoomInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // Same pattern, for the key "showDebugAccuracyInfo".
        showDebugAccuracyPref = (CheckBoxPreference) findPreference("showDebugAccuracyInfo");
        showDebugAccuracyPref.setChecked(preferences.getBooleanPreference("showDebugAccuracyInfo"));
        showDebugAccuracyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showDebugAccuracyPref.isChecked();
                if (selectedValue != existingValue) {
                    showDebugAccuracyPref.setChecked(selectedValue);
                    preferences.setPreference("showDebugAccuracyInfo", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // Same pattern as the other checkboxes, with an extra step that follows the new value at
        // once instead of waiting for the next onResume.
        allowCaptureScreenPref = (CheckBoxPreference) findPreference("allowScreenCaptures");
        allowCaptureScreenPref.setChecked(preferences.getBooleanPreference("allowScreenCaptures"));
        allowCaptureScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = allowCaptureScreenPref.isChecked();
                if (selectedValue != existingValue) {
                    allowCaptureScreenPref.setChecked(selectedValue);
                    preferences.setPreference("allowScreenCaptures", selectedValue);
                    preferences.savePreferences();
                    // Checking the box attaches the singleton ShakeListener to currentActivity;
                    // unchecking detaches it. onResume repeats the same choice from the stored
                    // flag, so the two places must stay in agreement.
                    if (selectedValue) {
                        ShakeListener.getInstance().attachActivity(currentActivity);
                    } else {
                        ShakeListener.getInstance().detachActivity();
                    }
                }
                return true;
            }
        });

        selfPosButtonPref = (CheckBoxPreference) findPreference("showSelfPosButton");
        // Without a GPS module the self-position checkbox is shown and wired like the others; with
        // one, it is removed from the screen and gets no listener, although the field still refers
        // to it.
        if (!hasGpsModule()) {
            selfPosButtonPref.setChecked(preferences.getBooleanPreference("showSelfPosButton"));
            selfPosButtonPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean selectedValue = Boolean.valueOf(newValue.toString());
                    boolean existingValue = selfPosButtonPref.isChecked();
                    if (selectedValue != existingValue) {
                        selfPosButtonPref.setChecked(selectedValue);
                        preferences.setPreference("showSelfPosButton", selectedValue);
                        preferences.savePreferences();
                    }
                    return true;
                }
            });
        } else {
            // The cast and removePreference assume a category with key "debugSettings" exists; a
            // null result here would throw.
            PreferenceCategory preCategory = (PreferenceCategory) getPreferenceScreen().findPreference("debugSettings");
            preCategory.removePreference(selfPosButtonPref);
        }
        // The navigation list is a ListPreference, so its value is a string and its summary shows
        // the label of the selected entry.
        final ListPreference navigationType = (ListPreference) findPreference("navigationType");
        // The stored string must match one of the list's entry values; if it matches none,
        // getEntry returns null and the toString call on the next line throws.
        navigationType.setValue(preferences.getStringPreference("navigationType"));
        navigationType.setSummary(navigationType.getEntry().toString());
        navigationType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String selectedValue = newValue.toString();
                String existingValue = navigationType.getValue().toString();
                if (!existingValue.equals(selectedValue)) {
                    navigationType.setValue(selectedValue);
                    // The summary is refreshed only after setValue, because getEntry reads the
                    // label for the value currently set.
                    navigationType.setSummary(navigationType.getEntry().toString());
                    preferences.setPreference("navigationType", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });
        // Same checkbox pattern, for the key "showNavigationButtonsSpeed".
        final CheckBoxPreference showNavigationSpeedButtonsPref = (CheckBoxPreference) findPreference("showNavigationButtonsSpeed");
        showNavigationSpeedButtonsPref.setChecked(preferences.getBooleanPreference("showNavigationButtonsSpeed"));
        showNavigationSpeedButtonsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showNavigationSpeedButtonsPref.isChecked();
                if (selectedValue != existingValue) {
                    showNavigationSpeedButtonsPref.setChecked(selectedValue);
                    preferences.setPreference("showNavigationButtonsSpeed", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // Same checkbox pattern, for the key "showNavigationDebugPosition".
        final CheckBoxPreference showNavigationDebugPositionsPref = (CheckBoxPreference) findPreference("showNavigationDebugPosition");
        showNavigationDebugPositionsPref.setChecked(preferences
                .getBooleanPreference("showNavigationDebugPosition"));
        showNavigationDebugPositionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showNavigationDebugPositionsPref.isChecked();
                if (selectedValue != existingValue) {
                    showNavigationDebugPositionsPref.setChecked(selectedValue);
                    preferences.setPreference("showNavigationDebugPosition", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // The summary only displays a path built from the external storage directory plus a fixed
        // folder; nothing in this class writes to that location.
        final CheckBoxPreference recordNavigationPositionsPref = (CheckBoxPreference) findPreference("recordNavigationPosition");
        recordNavigationPositionsPref.setSummary("Log file will be saved "
                + Environment.getExternalStorageDirectory() + "/ForeverMap/NavigationLogs");
        // Same compare-then-save pattern as the other checkboxes, for the key
        // "recordNavigationPosition".
        recordNavigationPositionsPref.setChecked(preferences.getBooleanPreference("recordNavigationPosition"));
        recordNavigationPositionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = recordNavigationPositionsPref.isChecked();
                if (selectedValue != existingValue) {
                    recordNavigationPositionsPref.setChecked(selectedValue);
                    preferences.setPreference("recordNavigationPosition", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        final CheckBoxPreference showMissingSoundFilePref = (CheckBoxPreference) findPreference("showMissingFiles");
        // The hard-coded summary replaces whatever summary the preference resource defines for
        // this entry.
        showMissingSoundFilePref.setSummary("Show missing sound file dialog during a navigation");
        showMissingSoundFilePref.setChecked(preferences.getBooleanPreference("showMissingFiles"));
        showMissingSoundFilePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showMissingSoundFilePref.isChecked();
                if (selectedValue != existingValue) {
                    showMissingSoundFilePref.setChecked(selectedValue);
                    preferences.setPreference("showMissingFiles", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // Same checkbox pattern, for the key "showFCDTripId".
        final CheckBoxPreference showFCDTripIdPref = (CheckBoxPreference) findPreference("showFCDTripId");
        showFCDTripIdPref.setChecked(preferences.getBooleanPreference("showFCDTripId"));
        showFCDTripIdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean selectedValue = Boolean.valueOf(newValue.toString());
                boolean existingValue = showFCDTripIdPref.isChecked();
                if (selectedValue != existingValue) {
                    showFCDTripIdPref.setChecked(selectedValue);
                    preferences.setPreference("showFCDTripId", selectedValue);
                    preferences.savePreferences();
                }
                return true;
            }
        });

        // The remaining entries are display-only: they get a summary but no change listener.
        final Preference ngxRevisionNumber = findPreference("ngx_revison_number");
        // Concatenating with "" turns the revision value into text whatever its numeric type; the
        // value is read from the application's map view.
        ngxRevisionNumber.setSummary("" + ((ForeverMapApplication) getApplication()).getMapView().getLatestNGXRevisionNumer());

        final Preference deviceType = findPreference("device_type");
        // Shows the stored string under the key "deviceTypeChoosen" as the summary.
        deviceType.setSummary(preferences.getStringPreference("deviceTypeChoosen"));

        final Preference mainRouteTime = findPreference("navigationMainRouteCalculatedTime");
        long mainRouteTimeValue = preferences.getLongPreference("navigationMainRouteCalculatedTime");
        // A stored value of 0 means no timing is shown; for example 1250 is displayed as "1250ms",
        // while 0 is displayed as "-".
        if (mainRouteTimeValue != 0) {
            mainRouteTime.setSummary(mainRouteTimeValue + "ms");
        } else {
            mainRouteTime.setSummary("-");
        }

        final Preference mainReRouteTime = findPreference("navigationLastReRouteCalculatedTime");
        long mainReRouteTimeValue = preferences.getLongPreference("navigationLastReRouteCalculatedTime");
        // Same rule as the main route timing: 0 shows "-", any other value shows the number
        // followed by "ms".
        if (mainReRouteTimeValue != 0) {
            mainReRouteTime.setSummary(mainReRouteTimeValue + "ms");
        } else {
            mainReRouteTime.setSummary("-");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The preferences field is replaced from the application on every resume, so values
        // changed elsewhere while this screen was hidden are picked up here.
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();

        preferences = mapApp.getApplicationPreferences();

        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        // Window flags, menu bar and shake listener are set up only when no forced exit is
        // pending.
        if (!mustCloseAllActivities) {
            initializeMenuBar();

            // restore full screen state
            if (!preferences.getBooleanPreference("displayFullscreen")) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // On devices where ForeverMapUtils.isNookDevice returns true, the top bar, if the
                // layout has one, is made focusable and takes focus while in fullscreen.
                if (ForeverMapUtils.isNookDevice()) {
                    RelativeLayout menuBarLayout = (RelativeLayout) findViewById(R.id.top_bar);
                    if (menuBarLayout != null) {
                        menuBarLayout.setFocusable(true);
                        menuBarLayout.setFocusableInTouchMode(true);
                        menuBarLayout.requestFocus();
                    }
                }
            }

            // restore screen timeout setting
            if (!preferences.getBooleanPreference("allowScreenTimeout")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // attach or detach the screen shake listener
            if (!preferences.getBooleanPreference("allowScreenCaptures")) {
                ShakeListener.getInstance().detachActivity();
            } else {
                ShakeListener.getInstance().attachActivity(this);
            }
        } else {
            // BaseActivity.sdCardDialogAlreadyShown decides between closing at once and showing
            // the SD card dialog, so the dialog is not shown again once the flag is set.
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }

        // when started from a notification, clear the flag, close this screen
        // and open the download statuses screen
        if (preferences.getBooleanPreference("startedFromNotification")) {
            // The flag is removed and saved before leaving, so the next resume of any screen
            // reading it does not redirect again.
            preferences.removePreference("startedFromNotification");
            preferences.savePreferences();
            // finish() does not stop this method, so startActivity still runs and opens the
            // download statuses screen using BaseActivity.currentActivity as the context.
            finish();
            startActivity(new Intent(BaseActivity.currentActivity, DownloadStatusesActivity.class));
        }
    }
}
