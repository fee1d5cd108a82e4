/*
 * Declares the help screen, a PlainScreenActivity given only its menu label.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The help screen. */
public class HelpActivity extends PlainScreenActivity {

    public HelpActivity() {
        super(R.string.menu_bar_item_help_label);
    }
}
