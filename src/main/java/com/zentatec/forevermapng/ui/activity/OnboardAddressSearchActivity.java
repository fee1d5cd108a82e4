package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The onboard (offline) address search screen. */
public class OnboardAddressSearchActivity extends PlainScreenActivity {

    /** True when the map popup was opened from this screen's list. */
    public static boolean comeFromList;

    public OnboardAddressSearchActivity() {
        super(R.string.menu_bar_item_search_label);
    }
}
