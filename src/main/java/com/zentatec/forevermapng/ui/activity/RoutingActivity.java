/*
 * Names the route screen by handing its menu bar title to the plain screen.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The route screen. */
public class RoutingActivity extends PlainScreenActivity {

    /**
     * The menu bar's route label becomes this screen's top bar title.
     */
    public RoutingActivity() {
        super(R.string.menu_bar_item_route_label);
    }
}
