/*
 * Names the recent places screen by handing its title to the plain screen.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The recent places screen. */
public class RecentsActivity extends PlainScreenActivity {

    /**
     * The menu bar's recents label becomes this screen's top bar title.
     */
    public RecentsActivity() {
        super(R.string.menu_bar_item_recents_label);
    }
}
