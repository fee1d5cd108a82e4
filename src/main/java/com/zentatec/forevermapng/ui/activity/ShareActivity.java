/*
 * Names the share position screen by handing its title to the plain screen.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The share position screen. */
public class ShareActivity extends PlainScreenActivity {

    /**
     * The menu bar's share location label becomes this screen's top bar title.
     */
    public ShareActivity() {
        super(R.string.menu_bar_item_share_location_label);
    }
}
