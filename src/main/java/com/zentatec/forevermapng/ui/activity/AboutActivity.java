/*
 * Gives PlainScreenActivity the about menu label resource as its only constructor argument and
 * adds nothing else.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The about screen. */
public class AboutActivity extends PlainScreenActivity {

    public AboutActivity() {
        super(R.string.menu_bar_item_about_label);
    }
}
