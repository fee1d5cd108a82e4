/*
 * Gives PlainScreenActivity the search menu label resource as its only constructor argument and
 * adds nothing else.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The online address search screen. */
public class AddressSearchActivity extends PlainScreenActivity {

    public AddressSearchActivity() {
        super(R.string.menu_bar_item_search_label);
    }
}
