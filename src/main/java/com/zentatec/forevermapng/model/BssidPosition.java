/*
 * Pairs a Position with a wireless network's BSSID, SSID and signal level. The four-argument
 * constructor takes real coordinates and leaves signalLevel at 0; the three-argument one takes a
 * signal level and gives Position fixed coordinates instead.
 */
package com.zentatec.forevermapng.model;

public class BssidPosition extends Position {

    private String ssid;
    private String bssid;
    private int signalLevel;

    public BssidPosition(String bssid, String ssid, double latitude, double longitude) {
        super(latitude, longitude);
        this.bssid = bssid;
        this.ssid = ssid;
    }
    
    /**
     * The 1000 values lie outside any valid latitude or longitude range.
     */
    public BssidPosition(String bssid, String ssid, int signalLevel) {
        super(1000d, 1000d);// placeholder coordinates

        this.bssid = bssid;
        this.ssid = ssid;
        this.signalLevel = signalLevel;
    }

    public String getBssid() {
        return bssid;
    }
    
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }
    
    public String getSsid() {
        return ssid;
    }

    /**
     * @return the signalLevel
     */
    public int getSignalLevel() {
        return signalLevel;
    }
}
