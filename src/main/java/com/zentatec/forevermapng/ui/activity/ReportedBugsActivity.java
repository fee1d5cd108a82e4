/*
 * Names the reported bugs screen by handing its menu bar title to the plain screen.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The reported bugs screen. */
public class ReportedBugsActivity extends PlainScreenActivity {

    /**
     * The menu bar's reported bugs label becomes this screen's top bar title.
     */
    public ReportedBugsActivity() {
        super(R.string.menu_bar_item_reported_bugs_label);
    }
}
