package com.zentatec.forevermapng.ui.activity;

import java.util.HashMap;
import java.util.Map;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;

/** The favourites list; while a user is signed in, opening it merges the favourites with the server. */
public class FavoritesActivity extends BaseActivity {

    /** Favourites deleted here that the bookmark server has still to delete, by mercator position. */
    public static Map<Position, RecentFavoriteItem> deletedFavorites = new HashMap<Position, RecentFavoriteItem>();

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        if (!handleForcedExit()) {
            setActivityTitle(getString(R.string.menu_bar_item_favorites_label));
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            ListView list = (ListView) findViewById(R.id.favorites_list);
            list.setEmptyView(findViewById(R.id.favorites_empty));
            list.setAdapter(adapter);
            refresh();
            if (preferences.getStringPreference("username").length() > 0) {
                new MergeFavoritesTask(true).run(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mustCloseAllActivities) {
            startDownloadsActivityWhenFromNotification();
        }
    }

    /** Shows the favourites as they are now. */
    public void refresh() {
        adapter.clear();
        for (RecentFavoriteItem favorite : mapApp.getFavorites().values()) {
            adapter.add(favorite.getPlace().getDisplayedName());
        }
    }
}
