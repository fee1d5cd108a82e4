/*
 * Loads the POI categories from the bundled JSON resource into the PlaceTypes table and reads them
 * back as PlaceType objects or id maps. The constructor loads only while the table is empty, so
 * later instances reuse the stored rows; ForeverMapApplication builds one lazily. All full-row
 * reads share read's column order, which COLUMNS sets.
 */
package com.zentatec.forevermapng.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.model.PlaceType;
import com.zentatec.forevermapng.util.jsonparsing.PoiTypesJsonParser;

import java.io.IOException;
import java.util.HashMap;

/**
 * The POI categories (place types), kept in the PlaceTypes table. The table is filled once from
 * the categories file shipped in res/raw.
 */
public class PlaceTypesDAO {

    private final DAO dao;

    public PlaceTypesDAO(DAO dao, Context context) {
        this.dao = dao;
        SQLiteDatabase db = dao.getDatabase();
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM PlaceTypes", null);
        c.moveToFirst();
        boolean empty = c.getInt(0) == 0;
        c.close();
        if (empty) {
            try {
                // One transaction for the whole file: if reading it fails, no row is kept, the
                // table stays empty and the next construction tries the load again.
                db.beginTransaction();
                for (PlaceType type : new PoiTypesJsonParser().parseJsonData(context.getResources().openRawResource(R.raw.poi_categories))) {
                    ContentValues values = new ContentValues();
                    values.put("PlaceTypeId", type.getPlaceTypeId());
                    values.put("Category", type.getCategory());
                    values.put("CategoryId", type.getCategoryId());
                    values.put("ZoomLevel", type.getZoomLevel());
                    values.put("Name", type.getName());
                    values.put("Priority", type.getPriority());
                    values.put("TextureId", type.getTextureId());
                    // CONFLICT_REPLACE keeps the last entry when the file repeats a PlaceTypeId.
                    db.insertWithOnConflict("PlaceTypes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } catch (IOException e) {
                // Rethrown unchecked, so construction fails and the caller gets no instance.
                throw new IllegalStateException("The POI categories file cannot be read", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Indexes follow COLUMNS: 0 id, 1 category, 2 category id, 3 zoom, 4 name, 5 priority, 6
     * texture id.
     */
    private static PlaceType read(Cursor c) {
        PlaceType type = new PlaceType();
        type.setPlaceTypeId(c.getInt(0));
        type.setCategory(c.getString(1));
        type.setCategoryId(c.getDouble(2));
        type.setZoomLevel(c.getInt(3));
        type.setName(c.getString(4));
        type.setPriority(c.getInt(5));
        type.setTextureId(c.getInt(6));
        return type;
    }

    private static final String COLUMNS = "SELECT PlaceTypeId, Category, CategoryId, ZoomLevel, Name, Priority, TextureId FROM PlaceTypes";

    /** All place types, keyed by type id. */
    public HashMap<Integer, PlaceType> getAllPlaceType() {
        HashMap<Integer, PlaceType> types = new HashMap<Integer, PlaceType>();
        Cursor c = dao.getDatabase().rawQuery(COLUMNS, null);
        // PlaceTypeId is the primary key, so no entry overwrites another.
        while (c.moveToNext()) {
            types.put(c.getInt(0), read(c));
        }
        c.close();
        return types;
    }

    /** The priority of every place type, keyed by type id (a lower value comes first). */
    public HashMap<Integer, Integer> getAllPlacesPriorities() {
        HashMap<Integer, Integer> priorities = new HashMap<Integer, Integer>();
        Cursor c = dao.getDatabase().rawQuery("SELECT PlaceTypeId, Priority FROM PlaceTypes", null);
        while (c.moveToNext()) {
            priorities.put(c.getInt(0), c.getInt(1));
        }
        c.close();
        return priorities;
    }

    /** The place type with this id, or null. */
    public PlaceType getPlaceTypeInformation(int placeTypeId) {
        // The id is bound as text; the INTEGER column's affinity makes SQLite compare it as a
        // number, so 42 matches "42".
        Cursor c = dao.getDatabase().rawQuery(COLUMNS + " WHERE PlaceTypeId=?", new String[]{Integer.toString(placeTypeId)});
        PlaceType type = c.moveToFirst() ? read(c) : null;
        c.close();
        return type;
    }
}
