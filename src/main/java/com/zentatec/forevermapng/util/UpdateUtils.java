package com.zentatec.forevermapng.util;

import android.database.Cursor;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

/**
 * Brings the maps DB to the current layout after an application update or a broken schema.
 */
public class UpdateUtils {

    /**
     * When forced or when the stored application version differs from the running one: an older MapPackages
     * layout (15, 16 or 20 columns) is copied into the current one, and USRegions is created if missing.
     */
    public static void performDatabaseUpdate(String appVersion, boolean force) {
        ForeverMapApplication application = (ForeverMapApplication) BaseActivity.currentActivity.getApplication();
        if (!force && ForeverMapUtils.getCurrentAppVersion(application).equals(appVersion)) {
            return;
        }
        MapDAO mapDao = application.getMapDAO();
        Cursor columns = application.getDAO().getDatabase().rawQuery("PRAGMA table_info(MapPackages)", null);
        int count = columns.getCount();
        columns.close();
        byte oldVersion = (byte) (count == 15 ? 0 : count == 16 ? 1 : count == 20 ? 2 : -1);
        if (oldVersion >= 0) {
            mapDao.updateCurrentTableDefinition(oldVersion);
        }
        mapDao.createUSRegions();
    }
}
