/*
 * Declares the category search screen, a PlainScreenActivity given only its menu label string.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The category search screen. */
public class CategorySearchActivity extends PlainScreenActivity {

    public CategorySearchActivity() {
        super(R.string.menu_bar_item_category_search_label);
    }
}
