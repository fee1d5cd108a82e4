/*
 * Declares the feedback screen, a PlainScreenActivity given only its menu label resource.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The feedback screen. */
public class FeedbackActivity extends PlainScreenActivity {

    public FeedbackActivity() {
        super(R.string.menu_bar_item_feedback_label);
    }
}
