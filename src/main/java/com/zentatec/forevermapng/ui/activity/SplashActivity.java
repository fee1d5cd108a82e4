package com.zentatec.forevermapng.ui.activity;

import java.io.File;

import android.content.Intent;
import android.os.Bundle;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.MapDataParser;
import com.zentatec.forevermapng.util.OldApplicationDataParser;

/**
 * The launcher: makes the application folder, imports the old application's data on the first run of this version, loads the maps
 * catalogue into the maps DB, then opens the update screen when the catalogue has a new version, else
 * the map screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        if (handleForcedExit()) {
            return;
        }
        new Thread() {

            @Override
            public void run() {
                String appVersion = ForeverMapUtils.getCurrentAppVersion(SplashActivity.this);
                if (!appVersion.equals(preferences.getStringPreference("appVersion"))) {
                    new OldApplicationDataParser().parse();
                    mapApp.loadFavoritesAndRecents();
                    preferences.setPreference("appVersion", appVersion);
                    preferences.savePreferences();
                }
                new File(ForeverMapUtils.getApplicationFolderPath(SplashActivity.this)).mkdirs();
                MapDataParser.mustPerformUpdate = false;
                new MapDataParser(false).parse();
                final boolean update = MapDataParser.parseWasFinished && MapDataParser.mustPerformUpdate;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, update ? UpdateActivity.class
                                : MapWorkflowActivity.class));
                        finish();
                    }
                });
            }
        }.start();
    }
}
