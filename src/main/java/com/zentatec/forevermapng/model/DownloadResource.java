/*
 * A mutable bean holding one catalogue entry, map package or extra data, together with its
 * download progress. Its type is fixed at construction. The download thread picks the server URL
 * by that type, sets state 2 while downloading and 1 on failure, and updates the byte count after
 * each buffer. Names are kept per language and parsed from the stored "lang=name;lang=name" form;
 * getName picks one of them by a fallback order.
 */
package com.zentatec.forevermapng.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zentatec.forevermapng.util.ForeverMapUtils;

/**
 * A downloadable resource: a map package (type 0) or extra data (type 1), with its catalogue data
 * and its download state.
 */
public class DownloadResource {

    /**
     * Fixed at construction; the download thread uses the sound-files URL for type 1 and writes
     * map state to the maps DB only for type 0.
     */
    private final byte resourceType;
    private String code;
    private String parentCode;
    private String languageName;
    private String path;
    private String zipPath;
    private String texturesBigFilePath;
    private String type;
    private String price;
    private String downloadPath;
    /**
     * Insertion order matters, because getName's last fallback takes the first entry added.
     */
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private int texturesBigFileSize;
    private int purchasePushUsageCounter;
    private int bigID;
    private int downloadOrder;
    private long size;
    private long skmSize;
    private long unzippedSize;
    private long purchasePushActionTime;
    /**
     * A running total: the download thread stores the cumulative count after each buffer written.
     */
    private long noDownloadedBytes;
    private double bbLatMax;
    private double bbLatMin;
    private double bbLongMax;
    private double bbLongMin;
    /**
     * The download thread sets 2 before downloading and back to 1 when the download fails; the
     * install thread sets 3 for an installed map.
     */
    private byte state;
    private boolean clearedFromStatusList;

    public DownloadResource(byte resourceType) {
        this.resourceType = resourceType;
    }

    public byte getResourceType() {
        return resourceType;
    }

    /** Parses "lang=name;lang=name". */
    public void setNames(String text) {
        // Clearing first keeps names from an earlier call from surviving; null text leaves the map
        // empty.
        names.clear();
        if (text != null) {
            // For example, "en=Spain;de=Spanien" gives en to Spain and de to Spanien. A pair
            // without '=' or starting with '=' is skipped, "fr=" stores an empty name, and only
            // the first '=' splits, so a name may contain '='.
            for (String pair : text.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    names.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    /**
     * This returns the field itself, so changes made through it change this resource's names.
     */
    public Map<String, String> getNames() {
        return names;
    }

    /**
     * Overwrites an existing entry for lang and keeps its position; a new lang is added at the
     * end.
     */
    public void setName(String text, String lang) {
        names.put(lang, text);
    }

    /** The name in the current language, else in English, else any. */
    public String getName() {
        String name = names.get(ForeverMapUtils.getCurrentLocale());
        if (name == null) {
            name = names.get("en");
        }
        if (name == null && !names.isEmpty()) {
            // When neither the current locale nor "en" has a name, the first name added is used;
            // an empty map gives null.
            name = names.values().iterator().next();
        }
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getTexturesBigFilePath() {
        return texturesBigFilePath;
    }

    public void setTexturesBigFilePath(String texturesBigFilePath) {
        this.texturesBigFilePath = texturesBigFilePath;
    }

    public int getTexturesBigFileSize() {
        return texturesBigFileSize;
    }

    public void setTexturesBigFileSize(int texturesBigFileSize) {
        this.texturesBigFileSize = texturesBigFileSize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSkmSize() {
        return skmSize;
    }

    public void setSkmSize(long skmSize) {
        this.skmSize = skmSize;
    }

    public long getUnzippedSize() {
        return unzippedSize;
    }

    public void setUnzippedSize(long unzippedSize) {
        this.unzippedSize = unzippedSize;
    }

    public double getBbLatMax() {
        return bbLatMax;
    }

    public void setBbLatMax(double bbLatMax) {
        this.bbLatMax = bbLatMax;
    }

    public double getBbLatMin() {
        return bbLatMin;
    }

    public void setBbLatMin(double bbLatMin) {
        this.bbLatMin = bbLatMin;
    }

    public double getBbLongMax() {
        return bbLongMax;
    }

    public void setBbLongMax(double bbLongMax) {
        this.bbLongMax = bbLongMax;
    }

    public double getBbLongMin() {
        return bbLongMin;
    }

    public void setBbLongMin(double bbLongMin) {
        this.bbLongMin = bbLongMin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public long getPurchasePushActionTime() {
        return purchasePushActionTime;
    }

    public void setPurchasePushActionTime(long purchasePushActionTime) {
        this.purchasePushActionTime = purchasePushActionTime;
    }

    public int getPurchasePushUsageCounter() {
        return purchasePushUsageCounter;
    }

    public void setPurchasePushUsageCounter(int purchasePushUsageCounter) {
        this.purchasePushUsageCounter = purchasePushUsageCounter;
    }

    public long getNoDownloadedBytes() {
        return noDownloadedBytes;
    }

    public void setNoDownloadedBytes(long noDownloadedBytes) {
        this.noDownloadedBytes = noDownloadedBytes;
    }

    public boolean isClearedFromStatusList() {
        return clearedFromStatusList;
    }

    public void setClearedFromStatusList(boolean clearedFromStatusList) {
        this.clearedFromStatusList = clearedFromStatusList;
    }

    /**
     * bigID can only be set here, since this class has no getter for it.
     */
    public void setBigID(int bigID) {
        this.bigID = bigID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getDownloadOrder() {
        return downloadOrder;
    }

    public void setDownloadOrder(int downloadOrder) {
        this.downloadOrder = downloadOrder;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
