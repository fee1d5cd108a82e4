package com.zentatec.forevermapng.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.StorageItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

/**
 * The storages the maps can be kept on. The storage list sets newSelectedStoragePath (a storage
 * root) and selectedStorageType; the settings screen then moves the maps there.
 */
public class StorageHandler {

    public static String newSelectedStoragePath;

    public static byte selectedStorageType;

    public static int selectedStorageIndex;

    private static final int[] NAMES = { R.string.storage_internal, R.string.storage_external, R.string.storage_removable };

    /**
     * The writable storages among the roots (type 0 internal, 1 external, 2 removable). mapsPath gets
     * the application folder on the selected storage (the newly selected one, else the stored
     * "chosenStorageType"); storageRemoved[0] tells that the chosen storage is gone and the first
     * one is used instead.
     */
    public static List<StorageItem> getAvailableStorages(String[] paths, StringBuilder mapsPath, boolean onlyRemovable, boolean[] storageRemoved,
            boolean checkChosen) {
        List<StorageItem> storages = new ArrayList<StorageItem>();
        for (int i = 0; i < paths.length; i++) {
            File root = new File(paths[i]);
            byte type = (byte) Math.min(i, 2);
            if (root.isDirectory() && root.canWrite() && (!onlyRemovable || type == 2)) {
                storages.add(new StorageItem(type, BaseActivity.currentActivity.getString(NAMES[type]), paths[i]));
            }
        }
        int chosen = newSelectedStoragePath != null ? selectedStorageType
                : ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getApplicationPreferences().getIntPreference("chosenStorageType");
        StorageItem selected = null;
        for (StorageItem item : storages) {
            if (item.getStorageType() == chosen) {
                selected = item;
            }
        }
        if (selected == null && !storages.isEmpty()) {
            storageRemoved[0] = checkChosen && chosen > 0;
            selected = storages.get(0);
        }
        if (selected != null) {
            mapsPath.append(selected.getPath()).append("/ForeverMap");
        }
        return storages;
    }
}
