/*
 * The constructor fills parallel label and value lists for the given type and marks the stored
 * entry in selected. getView draws one row per label, with a radio checked when the row is at
 * selected. A tap calls choose, which acts on the row's position. Every type except 0 then saves
 * the preferences and closes the hosting activity. Type 0 keeps the list open and refreshes it in
 * place.
 */
package com.zentatec.forevermapng.ui.custom.adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.audio.AdvicePlayer;
import com.zentatec.forevermapng.database.SoundFilesGroupDAO.SoundFilesGroup;
import com.zentatec.forevermapng.model.StorageItem;
import com.zentatec.forevermapng.ui.activity.CustomPreferenceListActivity;
import com.zentatec.forevermapng.ui.activity.LanguageChooseActivity;
import com.zentatec.forevermapng.util.FileUtils;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.StorageHandler;
import com.zentatec.ngx.MapSurfaceView;

/**
 * The single-choice list of a setting; the stored entry is checked and a tap stores the choice.
 * Types: 0 voice languages (choose, or delete when LanguageChooseActivity shows its delete layout),
 * 2 overspeed buffer (CustomPreferenceListActivity.inTown), 3 distance unit, 4 route profile,
 * 5 map display, 6 clear the map cache, 7 maximum cache size, 8 storage, 9 map style.
 */
public class SelectListAdapter extends BaseAdapter {

    /**
     * Holds the age limit in days for each clear-cache row, indexed by the tapped position, with 0
     * meaning the whole cache. For example, position 1 deletes files older than 7 days and map
     * tiles older than 604800 seconds.
     */
    private static final int[] CACHE_AGE_DAYS = { 1, 7, 30, 0 };

    private final Activity activity;

    /**
     * Picks both the branch that fills the lists and the branch that acts on a tap; a type missing
     * from the switch leaves the list empty.
     */
    private final byte type;

    private final ForeverMapApplication app;

    private final ApplicationPreferences preferences;

    /**
     * The row texts; a row's position is its index here, and getCount reads the size of this list.
     */
    private final List<String> labels = new ArrayList<String>();

    /** What a choice stores (language codes, array values). */
    private final List<String> values = new ArrayList<String>();

    /**
     * Set only for type 8; choose reads the path and storage type at the tapped position.
     */
    private List<StorageItem> storages;

    /**
     * Set once at construction, so a change of LanguageChooseActivity's view needs a new adapter.
     * It hides the radios, shows the delete icons and makes a tap delete.
     */
    private final boolean deleteMode;

    /**
     * The checked row, where -1 (or an indexOf miss) checks none. Types 2, 7 and 8 read a stored
     * index directly, so that index must follow the row order.
     */
    private int selected = -1;

    public SelectListAdapter(Activity activity, byte type) {
        this.activity = activity;
        this.type = type;
        app = (ForeverMapApplication) activity.getApplicationContext();
        preferences = app.getApplicationPreferences();
        deleteMode = type == 0 && LanguageChooseActivity.currentLanguageView == LanguageChooseActivity.LANGUAGE_DELETE_LAYOUT;
        Resources res = activity.getResources();
        switch (type) {
        case 0:
            String language = preferences.getStringPreference("selectedLanguage");
            for (SoundFilesGroup group : app.getSoundFilesGroupDAO().getSoundFilesGroups()) {
                // the delete list holds the installed languages but the one in use
                if (!deleteMode || (!group.code.equals(language) && new File(AdvicePlayer.getSoundFilesFolder(app, group.code)).isDirectory())) {
                    labels.add(group.name);
                    values.add(group.code);
                }
            }
            // Delete mode checks nothing; otherwise the row of the language in use is checked, or
            // none if its code is not listed.
            selected = deleteMode ? -1 : values.indexOf(language);
            break;
        case 2:
            // The unit is km/h only when distanceUnit equals the first entry of
            // distance_unit_list; any other unit shows mph.
            String speedUnit = res.getString(preferences.getStringPreference("distanceUnit").equals(res.getStringArray(R.array.distance_unit_list)[0])
                    ? R.string.kilometers_per_hour : R.string.miles_per_hour);
            String[] buffers = res.getStringArray(R.array.overspeed_warning_buffer_values);
            for (int i = 0; i < buffers.length; i++) {
                // The first two buffer entries show as they are; later ones gain the speed unit
                // and the over-limit text, e.g. "10 km/h" followed by that label.
                labels.add(i < 2 ? buffers[i] : buffers[i] + " " + speedUnit + " " + res.getString(R.string.over_limit_label));
            }
            // The stored preference is the row index, read from inTown or outOfTown.
            selected = preferences.getIntPreference(overspeedKey());
            break;
        case 3:
            // The label and value arrays share indexes, so the stored code picks its label.
            add(res.getStringArray(R.array.distance_unit_labels), res.getStringArray(R.array.distance_unit_list), "distanceUnit");
            break;
        case 4:
            String[] profiles = res.getStringArray(R.array.route_profile_list);
            for (int i = 0; i < profiles.length; i++) {
                labels.add(profiles[i]);
                // The stored value is the row index as text, so a routeProfile of "2" checks the
                // third row.
                values.add(Integer.toString(i));
            }
            selected = values.indexOf(preferences.getStringPreference("routeProfile"));
            break;
        case 5:
            // The same array gives labels and values, so the stored value is the label text
            // itself.
            add(res.getStringArray(R.array.map_display_list), res.getStringArray(R.array.map_display_list), "mapDisplayInNavigation");
            break;
        case 6:
            // No values and no key: no row is checked, and choose works from the position alone.
            add(res.getStringArray(R.array.clear_cache_list), null, null);
            break;
        case 7:
            for (int size : res.getIntArray(R.array.max_mapcache_array)) {
                // A size of 100 becomes "100 " followed by the MB label; the preference stores the
                // row index.
                labels.add(size + " " + res.getString(R.string.mb_label));
            }
            selected = preferences.getIntPreference("mapMaxCacheSize");
            break;
        case 8:
            storages = StorageHandler.getAvailableStorages(ForeverMapUtils.availableStorageChecking(), new StringBuilder(), false, new boolean[1], false);
            for (StorageItem storage : storages) {
                labels.add(storage.getStorageName());
            }
            // Rows follow the order of the returned storages, so this index must count in that
            // same list.
            selected = StorageHandler.selectedStorageIndex;
            break;
        case 9:
            add(res.getStringArray(R.array.map_styles_labels), res.getStringArray(R.array.map_styles_list), "mapStyles");
            break;
        }
    }

    /**
     * Labels are always added, but values only when entryValues is non-null. selected is the index
     * of the stored string, or -1 when no value matches.
     */
    private void add(String[] entryLabels, String[] entryValues, String key) {
        for (int i = 0; i < entryLabels.length; i++) {
            labels.add(entryLabels[i]);
            if (entryValues != null) {
                values.add(entryValues[i]);
            }
        }
        if (key != null) {
            selected = values.indexOf(preferences.getStringPreference(key));
        }
    }

    private static String overspeedKey() {
        // Read both when the list is filled and on a tap, so both use the same preference.
        return CustomPreferenceListActivity.inTown ? "inTown" : "outOfTown";
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old state, so the text, radio, delete icon and listener are all
        // set again here.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.element_select_list_item, parent, false);
        ((TextView) row.findViewById(R.id.select_item_text)).setText(labels.get(position));
        RadioButton radio = (RadioButton) row.findViewById(R.id.select_item_radio);
        // No radio shows in delete mode or for the cache-clear actions.
        radio.setVisibility(deleteMode || type == 6 ? View.GONE : View.VISIBLE);
        radio.setChecked(position == selected);
        row.findViewById(R.id.select_item_delete).setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(position);
            }
        });
        return row;
    }

    /** Stores the entry at the position (or clears the cache, or deletes the language). */
    private void choose(int position) {
        // This may be null when no map exists; cases 6, 7 and 9 then change only the files and
        // preferences.
        MapSurfaceView mapView = app.getMapView();
        switch (type) {
        case 0:
            String code = values.get(position);
            if (deleteMode) {
                // After the folder is deleted and the language is marked as state 0, its row
                // leaves both lists so positions stay aligned.
                FileUtils.deleteFile(new File(AdvicePlayer.getSoundFilesFolder(app, code)));
                app.getSoundFilesGroupDAO().updateState(code, 0);
                labels.remove(position);
                values.remove(position);
            } else if (position != selected) {
                preferences.setPreference("selectedLanguage", code);
                preferences.savePreferences();
                selected = position;
                LanguageChooseActivity.mustReloadAllTextLayout = true;
            }
            // The return skips the save and finish below, so the language list stays open.
            notifyDataSetChanged();
            return;
        case 2:
            preferences.setPreference(overspeedKey(), position);
            break;
        case 3:
            preferences.setPreference("distanceUnit", values.get(position));
            break;
        case 4:
            preferences.setPreference("routeProfile", values.get(position));
            break;
        case 5:
            preferences.setPreference("mapDisplayInNavigation", values.get(position));
            break;
        case 6:
            // Position 2 deletes cache files older than 30 days, then the map tiles older than
            // 2592000 seconds.
            ForeverMapUtils.deleteCacheFiles(app, CACHE_AGE_DAYS[position]);
            if (mapView != null) {
                if (CACHE_AGE_DAYS[position] == 0) {
                    mapView.deleteAllMapCached();
                } else {
                    mapView.deleteMapCacheOlderThan(CACHE_AGE_DAYS[position] * 86400L);
                }
            }
            break;
        case 7:
            preferences.setPreference("mapMaxCacheSize", position);
            if (mapView != null) {
                // Megabytes become bytes, e.g. 100 gives 104857600.
                mapView.setCacheLimit(activity.getResources().getIntArray(R.array.max_mapcache_array)[position] * 1024L * 1024L);
            }
            break;
        case 8:
            // Only the chosen path and storage type are recorded here.
            StorageHandler.newSelectedStoragePath = storages.get(position).getPath();
            StorageHandler.selectedStorageType = storages.get(position).getStorageType();
            break;
        case 9:
            // This compares against the row checked at construction, so the style reloads only on
            // a real change.
            boolean changed = position != selected;
            preferences.setPreference("mapStyles", values.get(position));
            preferences.savePreferences();
            if (changed && mapView != null) {
                mapView.updateMapStyle();
            }
            break;
        }
        // Every type except 0 ends here: the choice is saved and the screen closes.
        preferences.savePreferences();
        activity.finish();
    }
}
