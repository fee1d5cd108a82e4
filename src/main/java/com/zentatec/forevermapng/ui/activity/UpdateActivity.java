package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The maps update screen. */
public class UpdateActivity extends PlainScreenActivity {

    public UpdateActivity() {
        super(R.string.application_update_popup_title);
    }
}
