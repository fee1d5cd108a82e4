/*
 * One list screen reused for several settings pages. The int extra under KEY_PREFERENCE_LIST picks
 * the title and the SelectListAdapter mode, a byte from 2 to 9, and the two overspeed buffer pages
 * also set the static inTown flag and shift the list upward. The language chooser layout is reused
 * with its update and delete buttons hidden. onCreate and onResume both check the forced-exit flag
 * and then either finish or show the SD card dialog instead of working normally.
 */
package com.zentatec.forevermapng.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.custom.adapter.SelectListAdapter;

/**
 * Class for the custom settings page
 * 
 */
public class CustomPreferenceListActivity extends BaseActivity {

    /**
     * Set only by the two overspeed buffer cases; opening any other page leaves the previous value
     * in place.
     */
    public static boolean inTown;

    /**
     * Activities used for custom preference items, such as maximum overspeed, maximum map cache size and route calculation profile
     */
    @Override
    protected void onCreate(final Bundle bundle) {

        super.onCreate(bundle);

        // With the close-all flag set no layout is built; the activity finishes if the SD card
        // dialog was already shown, and shows it otherwise.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }

        } else {

            BaseActivity.currentActivity = CustomPreferenceListActivity.this;
            BaseActivity.addActivity(this, CustomPreferenceListActivity.class);

            setContentView(R.layout.language_chooser_activity);
            setTheme(R.style.settings_preferences);
            showBackButton(true);

            ListView myList = (ListView) findViewById(android.R.id.list);
            // Single choice mode lets the list hold one checked row, matching a setting that takes
            // one value.
            myList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            myList.setBackgroundColor(getResources().getColor(R.color.list_bg_color));
            // The layout params are fetched before the switch so the overspeed cases can adjust
            // the margin; the -6 top margin, in pixels, pulls the list up.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) myList.getLayoutParams();

            findViewById(R.id.update_lang_button).setVisibility(View.GONE);
            findViewById(R.id.delete_lang_button).setVisibility(View.GONE);

            // Bundle.getInt returns 0 for a missing key, and a value matching no case leaves the
            // list without a title or an adapter.
            switch (getIntent().getExtras().getInt(ActivitiesRequestCodes.KEY_PREFERENCE_LIST)) {
                // Both overspeed pages use adapter mode 2 and the same title; only inTown tells
                // them apart.
                case PreferencesActivity.IN_TOWN_OVERSPEED_BUFFERS:
                    inTown = true;
                    setActivityTitle(getResources().getString(R.string.overspeed_buffer_activity_title));
                    params.setMargins(0, -6, 0, 0);
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 2));
                    break;

                case PreferencesActivity.OUT_TOWN_OVERSPEED_BUFFERS:
                    inTown = false;
                    setActivityTitle(getResources().getString(R.string.overspeed_buffer_activity_title));
                    params.setMargins(0, -6, 0, 0);
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 2));
                    break;

                case PreferencesActivity.DISTANCE_UNIT:
                    setActivityTitle(getResources().getString(R.string.distance_unit_label));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 3));
                    break;

                case PreferencesActivity.ROUTE_PROFILE:
                    setActivityTitle(getResources().getString(R.string.route_profile));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 4));
                    break;

                case PreferencesActivity.MAP_DISPLAY:
                    setActivityTitle(getResources().getString(R.string.map_display));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 5));
                    break;

                case PreferencesActivity.DELETE_CACHE:
                    setActivityTitle(getResources().getString(R.string.clear_mapcache_label));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 6));
                    break;

                case PreferencesActivity.MAX_MAP_CACHE:
                    setActivityTitle(getResources().getString(R.string.max_mapcache_size_label));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 7));
                    break;

                case PreferencesActivity.SELECT_STORAGE:
                    setActivityTitle(getResources().getString(R.string.select_storage_activity_title));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 8));
                    break;

                case PreferencesActivity.MAP_STYLES:
                    setActivityTitle(getResources().getString(R.string.map_styles_settings_label));
                    myList.setAdapter(new SelectListAdapter(CustomPreferenceListActivity.this, (byte) 9));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        ForeverMapApplication globalApplication = (ForeverMapApplication) getApplicationContext();
        // The flag is reread on each resume so a forced exit raised while this screen was in the
        // background still closes it.
        mustCloseAllActivities = globalApplication.getApplicationPreferences().getBooleanPreference("forcedExit");

        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // Runs whether or not the forced-exit path was taken.
        startDownloadsActivityWhenFromNotification();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the menu key so the base class never handles it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
