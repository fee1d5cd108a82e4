package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.util.MapDataParser;

/**
 * The maps update screen: parses the new maps catalogue again, which replaces the maps in the DB and
 * re-queues the purchased ones; the maps update is then left pending for the maps-update dialog, and the
 * map screen opens.
 */
public class UpdateActivity extends PlainScreenActivity {

    public UpdateActivity() {
        super(R.string.application_update_popup_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread() {

            @Override
            public void run() {
                new MapDataParser(false).parse();
                if (MapDataParser.mapUpdateWasMade) {
                    MapDataParser.mapUpdateWasMade = false;
                    MapDataParser.mustPerformUpdate = false;
                    ForeverMapApplication application = (ForeverMapApplication) getApplication();
                    if (application.getMapDAO().getAllPurchasedMaps(false, null) != null) {
                        ApplicationPreferences preferences = application.getApplicationPreferences();
                        preferences.setPreference("mapUpdateNeeded", true);
                        preferences.savePreferences();
                    }
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(UpdateActivity.this, MapWorkflowActivity.class));
                        finish();
                    }
                });
            }
        }.start();
    }
}
