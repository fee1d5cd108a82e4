/*
 * Carries a place together with its sync fields between the app's lists, the DAO and the bookmark
 * server. getFromPOI builds a fresh item stamped with the current time and leaves serverId and
 * changeType at 0. setTimestamp accepts either a millisecond number or an XSD dateTime, so one
 * path serves both local updates and server replies.
 */
package com.zentatec.forevermapng.model;

import javax.xml.datatype.DatatypeFactory;

/**
 * A favourite or recent place with its bookmark-server bookkeeping: server id, change time and
 * change type (0 none, 1 created, 2 deleted, 3 updated).
 */
public class RecentFavoriteItem {

    private Place place;
    private int serverId;
    private long timestamp;
    private boolean favorite;
    private int changeType;

    public static RecentFavoriteItem getFromPOI(Place place, boolean favorite) {
        RecentFavoriteItem item = new RecentFavoriteItem();
        item.place = place;
        item.favorite = favorite;
        // Creation time; BaseActivity later refreshes it through setTimestamp when the same place
        // is recorded again.
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Takes milliseconds as decimal text or an XSD dateTime (as the bookmark server sends). */
    public void setTimestamp(String text) {
        try {
            // Surrounding whitespace is trimmed first. A null text throws NullPointerException
            // here, because only NumberFormatException is caught.
            timestamp = Long.parseLong(text.trim());
        } catch (NumberFormatException notMillis) {
            try {
                // Text that is not a decimal long is read as an XSD dateTime and converted to
                // epoch milliseconds.
                timestamp = DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim())
                        .toGregorianCalendar().getTimeInMillis();
            } catch (Exception notDate) {
                // Text that is neither form leaves the timestamp at 0 instead of throwing.
                timestamp = 0;
            }
        }
    }
}
