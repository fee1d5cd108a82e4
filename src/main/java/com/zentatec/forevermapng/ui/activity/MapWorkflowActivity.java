package com.zentatec.forevermapng.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zentatec.forevermapng.R;

/**
 * The map screen.
 */
public class MapWorkflowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_workflow_activity);
        ((TextView) findViewById(R.id.activity_title)).setText(R.string.map_screen_title);
    }
}
