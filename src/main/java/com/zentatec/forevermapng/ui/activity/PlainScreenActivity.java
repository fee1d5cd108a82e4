package com.zentatec.forevermapng.ui.activity;

import android.os.Bundle;

/** A screen that shows only the top bar with the app menu and its title. */
public abstract class PlainScreenActivity extends BaseActivity {

    private final int titleId;

    protected PlainScreenActivity(int titleId) {
        this.titleId = titleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zentatec.forevermapng.R.layout.plain_screen_activity);
        if (!handleForcedExit()) {
            setActivityTitle(getString(titleId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mustCloseAllActivities) {
            startDownloadsActivityWhenFromNotification();
        }
    }
}
