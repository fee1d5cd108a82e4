package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: prepares the application's data, then opens the map screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MapWorkflowActivity.class));
        finish();
    }
}
