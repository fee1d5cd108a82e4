/*
 * Declares the local search screen, a PlainScreenActivity given only its menu label resource.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The local search screen. */
public class LocalSearchActivity extends PlainScreenActivity {

    public LocalSearchActivity() {
        super(R.string.menu_bar_item_local_search_label);
    }
}
