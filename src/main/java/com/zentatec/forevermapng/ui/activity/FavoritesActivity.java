package com.zentatec.forevermapng.ui.activity;

import java.util.HashMap;
import java.util.Map;

import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;

import com.zentatec.forevermapng.R;

/** The favourites screen. */
public class FavoritesActivity extends PlainScreenActivity {

    /** Favourites deleted here that the bookmark server has still to delete, by mercator position. */
    public static Map<Position, RecentFavoriteItem> deletedFavorites = new HashMap<Position, RecentFavoriteItem>();

    public FavoritesActivity() {
        super(R.string.menu_bar_item_favorites_label);
    }
}
