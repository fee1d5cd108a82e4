package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The coordinate search screen; the menu gives it "mapViewportCenter". */
public class CoordinateSearchActivity extends PlainScreenActivity {

    public CoordinateSearchActivity() {
        super(R.string.menu_bar_item_coordinate_label);
    }
}
