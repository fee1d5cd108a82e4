/*
 * Stores favourites and recents in one table, told apart by IsFavorite, and rebuilds them as
 * RecentFavoriteItem objects holding a Place. Rows are written by addItemToDB, or by insertAll to
 * batch them in one transaction, while update and delete find rows with the MATCH clause that
 * match fills. The Address object is kept as Gson JSON text.
 */
package com.zentatec.forevermapng.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.zentatec.forevermapng.model.Address;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.RecentFavoriteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites and recents, kept in the RecentFavorites table. A row is found by its server id
 * or by its mercator position, since a favourite parsed from the server has no local id.
 */
public class RecentFavoriteDAO {

    /**
     * A server id above 0 matches by id, and any row of the same kind at the same mercator
     * position matches too; a server id of 0 or less matches only by position.
     */
    private static final String MATCH = "IsFavorite=? AND ((ServerId>0 AND ServerId=?) OR (MercatorX=? AND MercatorY=?))";

    private final DAO dao;

    private final Gson gson = new Gson();

    public RecentFavoriteDAO(DAO dao) {
        this.dao = dao;
    }

    private static String[] match(RecentFavoriteItem item) {
        // Argument order follows MATCH's placeholders, with the position doubles bound as their
        // Double.toString text.
        return new String[]{item.isFavorite() ? "1" : "0", Integer.toString(item.getServerId()),
                Double.toString(item.getPlace().getMercatorX()), Double.toString(item.getPlace().getMercatorY())};
    }

    public void addItemToDB(RecentFavoriteItem item) {
        Place p = item.getPlace();
        ContentValues values = new ContentValues();
        values.put("IsFavorite", item.isFavorite() ? 1 : 0);
        values.put("Name", p.getName());
        values.put("Type", p.getType());
        values.put("Latitude", p.getLatitude());
        values.put("Longitude", p.getLongitude());
        values.put("MercatorX", p.getMercatorX());
        values.put("MercatorY", p.getMercatorY());
        values.put("ZoomLevel", p.getZoomLevel());
        values.put("Vicinity", p.getVicinity());
        // A null address stays SQL NULL, which getItems checks before parsing, so the place reads
        // back with no address set.
        values.put("Address", p.getAddress() == null ? null : gson.toJson(p.getAddress()));
        values.put("ServerId", item.getServerId());
        values.put("Timestamp", item.getTimestamp());
        values.put("ChangeType", item.getChangeType());
        dao.getDatabase().insert("RecentFavorites", null, values);
    }

    public void insertAll(List<RecentFavoriteItem> items) {
        SQLiteDatabase db = dao.getDatabase();
        db.beginTransaction();
        // addItemToDB takes the same connection from getDatabase, so its inserts join this
        // transaction and are all rolled back if one throws.
        try {
            for (RecentFavoriteItem item : items) {
                addItemToDB(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the item's name, server id, timestamp and change type to its row. */
    public void updateFavoriteAttributes(RecentFavoriteItem item) {
        ContentValues values = new ContentValues();
        values.put("Name", item.getPlace().getName());
        values.put("ServerId", item.getServerId());
        values.put("Timestamp", item.getTimestamp());
        values.put("ChangeType", item.getChangeType());
        // Example: a favourite just given server id 17 whose row still holds 0 fails ServerId=?,
        // but its mercator position still finds the row.
        dao.getDatabase().update("RecentFavorites", values, MATCH, match(item));
    }

    public void deleteItemInDB(RecentFavoriteItem item) {
        // Deletes every row of the same kind that MATCH finds, which may be more than one.
        dao.getDatabase().delete("RecentFavorites", MATCH, match(item));
    }

    /** Deletes the favourites deleted locally that wait for the server delete (change type 2). */
    public void removeFavoritesMarkedForDeletion() {
        dao.getDatabase().delete("RecentFavorites", "IsFavorite=1 AND ChangeType=2", null);
    }

    /** The stored favourites or recents, oldest first. */
    public List<RecentFavoriteItem> getItems(boolean favorites) {
        List<RecentFavoriteItem> items = new ArrayList<RecentFavoriteItem>();
        // The column indexes read below follow this SELECT order; ORDER BY Id gives insertion
        // order because Id is AUTOINCREMENT.
        Cursor c = dao.getDatabase().rawQuery("SELECT Name, Type, Latitude, Longitude, MercatorX, MercatorY, ZoomLevel, Vicinity, Address,"
                + " ServerId, Timestamp, ChangeType FROM RecentFavorites WHERE IsFavorite=? ORDER BY Id", new String[]{favorites ? "1" : "0"});
        while (c.moveToNext()) {
            Place p = new Place();
            p.setName(c.getString(0));
            p.setType(c.getInt(1));
            p.setLatitude(c.getDouble(2));
            p.setLongitude(c.getDouble(3));
            p.setMercatorX(c.getDouble(4));
            p.setMercatorY(c.getDouble(5));
            p.setZoomLevel(c.getInt(6));
            p.setVicinity(c.getString(7));
            if (!c.isNull(8)) {
                p.setAddress(gson.fromJson(c.getString(8), Address.class));
            }
            RecentFavoriteItem item = new RecentFavoriteItem();
            item.setPlace(p);
            // The kind comes from the query filter, since IsFavorite is not selected.
            item.setFavorite(favorites);
            item.setServerId(c.getInt(9));
            // The stored integer comes back as text, so 42 becomes "42".
            item.setTimestamp(Long.toString(c.getLong(10)));
            item.setChangeType(c.getInt(11));
            items.add(item);
        }
        c.close();
        return items;
    }
}
