package com.zentatec.forevermapng.application;

import android.app.Application;

import com.zentatec.forevermapng.database.DAO;

/**
 * The application: holds the stores that every screen shares.
 */
public class ForeverMapApplication extends Application {

    private ApplicationPreferences applicationPreferences;

    private DAO dao;

    /** How the maps screen was entered: 1 my maps, 2 upgrades, 3 my maps on Nook. */
    private byte downloadEntryPoint;

    private int lastSelectedMenuItemId;

    private boolean onboardAddressBrowserMode;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationPreferences = new ApplicationPreferences(this);
        dao = new DAO(this);
    }

    public ApplicationPreferences getApplicationPreferences() {
        return applicationPreferences;
    }

    public DAO getDAO() {
        return dao;
    }

    public byte getDownloadEntryPoint() {
        return downloadEntryPoint;
    }

    public void setDownloadEntryPoint(byte downloadEntryPoint) {
        this.downloadEntryPoint = downloadEntryPoint;
    }

    public int getLastSelectedMenuItemId() {
        return lastSelectedMenuItemId;
    }

    public void setLastSelectedMenuItemId(int lastSelectedMenuItemId) {
        this.lastSelectedMenuItemId = lastSelectedMenuItemId;
    }

    public boolean isInOnboardAddressBrowserMode() {
        return onboardAddressBrowserMode;
    }

    public void setInOnboardAddressBrowserMode(boolean onboardAddressBrowserMode) {
        this.onboardAddressBrowserMode = onboardAddressBrowserMode;
    }

    /** The UI language code ("selectedLanguage"), e.g. "en", "de", "en_us". */
    public String getSelectedLanguage() {
        return applicationPreferences.getStringPreference("selectedLanguage");
    }
}
