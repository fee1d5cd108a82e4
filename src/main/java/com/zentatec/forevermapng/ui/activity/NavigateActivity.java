/*
 * Names the navigate screen by handing its title to the plain screen.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The navigate screen. */
public class NavigateActivity extends PlainScreenActivity {

    /**
     * The menu bar's navigate label becomes this screen's top bar title.
     */
    public NavigateActivity() {
        super(R.string.menu_bar_item_navigate_label);
    }
}
