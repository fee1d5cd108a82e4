package com.zentatec.forevermapng.model;

/** A storage the maps can be kept on: its type (0 internal, 1 external, 2 removable), name and base path. */
public class StorageItem {

    private final byte storageType;
    private final String storageName;
    private final String path;

    public StorageItem(byte storageType, String storageName, String path) {
        this.storageType = storageType;
        this.storageName = storageName;
        this.path = path;
    }

    public byte getStorageType() {
        return storageType;
    }

    public String getStorageName() {
        return storageName;
    }

    public String getPath() {
        return path;
    }
}
