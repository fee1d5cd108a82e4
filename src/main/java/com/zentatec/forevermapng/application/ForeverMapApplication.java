package com.zentatec.forevermapng.application;

import android.app.Application;

/**
 * The application: holds the stores that every screen shares.
 */
public class ForeverMapApplication extends Application {

    private ApplicationPreferences applicationPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationPreferences = new ApplicationPreferences(this);
    }

    public ApplicationPreferences getApplicationPreferences() {
        return applicationPreferences;
    }
}
