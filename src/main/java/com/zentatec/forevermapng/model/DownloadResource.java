package com.zentatec.forevermapng.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zentatec.forevermapng.util.ForeverMapUtils;

/**
 * A downloadable resource: a map package (type 0) or extra data (type 1), with its catalogue data
 * and its download state.
 */
public class DownloadResource {

    private final byte resourceType;
    private String code, parentCode, languageName, path, zipPath, texturesBigFilePath, type, price, downloadPath;
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private int texturesBigFileSize, purchasePushUsageCounter, bigID, downloadOrder;
    private long size, skmSize, unzippedSize, purchasePushActionTime, noDownloadedBytes;
    private double bbLatMax, bbLatMin, bbLongMax, bbLongMin;
    private byte state;
    private boolean clearedFromStatusList;

    public DownloadResource(byte resourceType) {
        this.resourceType = resourceType;
    }

    public byte getResourceType() { return resourceType; }

    /** Parses "lang=name;lang=name". */
    public void setNames(String text) {
        names.clear();
        if (text != null) {
            for (String pair : text.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    names.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    public Map<String, String> getNames() { return names; }
    public void setName(String text, String lang) { names.put(lang, text); }

    /** The name in the current language, else in English, else any. */
    public String getName() {
        String name = names.get(ForeverMapUtils.getCurrentLocale());
        if (name == null) {
            name = names.get("en");
        }
        if (name == null && !names.isEmpty()) {
            name = names.values().iterator().next();
        }
        return name;
    }

    public String getCode() { return code; }
    public void setCode(String v) { code = v; }
    public String getParentCode() { return parentCode; }
    public void setParentCode(String v) { parentCode = v; }
    public String getLanguageName() { return languageName; }
    public void setLanguageName(String v) { languageName = v; }
    public String getPath() { return path; }
    public void setPath(String v) { path = v; }
    public String getZipPath() { return zipPath; }
    public void setZipPath(String v) { zipPath = v; }
    public String getTexturesBigFilePath() { return texturesBigFilePath; }
    public void setTexturesBigFilePath(String v) { texturesBigFilePath = v; }
    public int getTexturesBigFileSize() { return texturesBigFileSize; }
    public void setTexturesBigFileSize(int v) { texturesBigFileSize = v; }
    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
    public long getSkmSize() { return skmSize; }
    public void setSkmSize(long v) { skmSize = v; }
    public long getUnzippedSize() { return unzippedSize; }
    public void setUnzippedSize(long v) { unzippedSize = v; }
    public double getBbLatMax() { return bbLatMax; }
    public void setBbLatMax(double v) { bbLatMax = v; }
    public double getBbLatMin() { return bbLatMin; }
    public void setBbLatMin(double v) { bbLatMin = v; }
    public double getBbLongMax() { return bbLongMax; }
    public void setBbLongMax(double v) { bbLongMax = v; }
    public double getBbLongMin() { return bbLongMin; }
    public void setBbLongMin(double v) { bbLongMin = v; }
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    public byte getState() { return state; }
    public void setState(byte v) { state = v; }
    public long getPurchasePushActionTime() { return purchasePushActionTime; }
    public void setPurchasePushActionTime(long v) { purchasePushActionTime = v; }
    public int getPurchasePushUsageCounter() { return purchasePushUsageCounter; }
    public void setPurchasePushUsageCounter(int v) { purchasePushUsageCounter = v; }
    public long getNoDownloadedBytes() { return noDownloadedBytes; }
    public void setNoDownloadedBytes(long v) { noDownloadedBytes = v; }
    public boolean isClearedFromStatusList() { return clearedFromStatusList; }
    public void setClearedFromStatusList(boolean v) { clearedFromStatusList = v; }
    public void setBigID(int v) { bigID = v; }
    public String getPrice() { return price; }
    public void setPrice(String v) { price = v; }
    public int getDownloadOrder() { return downloadOrder; }
    public void setDownloadOrder(int v) { downloadOrder = v; }
    public String getDownloadPath() { return downloadPath; }
    public void setDownloadPath(String v) { downloadPath = v; }
}
