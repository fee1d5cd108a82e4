package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.model.Place;

import java.util.ArrayList;
import java.util.List;

/** The list of all search results. */
public class GeneralListActivity extends PlainScreenActivity {

    /** True when the list shows a part of allSearchResults. */
    public static boolean limitationWasNeeded;

    public static List<Place> allSearchResults = new ArrayList<Place>();

    public GeneralListActivity() {
        super(R.string.menu_bar_item_search_label);
    }
}
