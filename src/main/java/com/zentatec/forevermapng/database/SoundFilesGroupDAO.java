/*
 * Keeps one row per voice language in the SQLite table SoundFilesGroups, keyed by Code; the table
 * is created when the DAO is built. Every read goes through getSoundFilesGroups, which loads all
 * rows ordered by Name; both the code-to-name map and the single lookup scan that list. Writes
 * either replace a whole row by its code or change only its State column.
 */
package com.zentatec.forevermapng.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The sound-files store: one row per voice language of the sound-files list (code, name, version,
 * package file, size, state: 0 nothing to do, 1 queued for download).
 */
public class SoundFilesGroupDAO {

    /** One voice language of the sound-files list. */
    public static class SoundFilesGroup {
        public String code, name, version, file;
        public long size;
        public int state;
    }

    private final DAO dao;

    public SoundFilesGroupDAO(DAO dao) {
        this.dao = dao;
        // IF NOT EXISTS lets this run on every construction without failing or touching rows
        // already stored.
        dao.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS SoundFilesGroups (Code TEXT PRIMARY KEY, Name TEXT, Version TEXT, "
                + "File TEXT, Size INTEGER, State INTEGER)");
    }

    /** Language code to name, ordered by name. */
    public Map<String, String> getAllLanguageCodesAndNames() {
        // A LinkedHashMap keeps the Name order from the query; codes cannot repeat, because Code
        // is the primary key.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (SoundFilesGroup group : getSoundFilesGroups()) {
            result.put(group.code, group.name);
        }
        return result;
    }

    public List<SoundFilesGroup> getSoundFilesGroups() {
        List<SoundFilesGroup> groups = new ArrayList<SoundFilesGroup>();
        // The column order here fixes the cursor indexes 0 to 5 read below.
        Cursor c = dao.getDatabase().rawQuery("SELECT Code, Name, Version, File, Size, State FROM SoundFilesGroups ORDER BY Name", null);
        try {
            while (c.moveToNext()) {
                SoundFilesGroup group = new SoundFilesGroup();
                group.code = c.getString(0);
                group.name = c.getString(1);
                group.version = c.getString(2);
                group.file = c.getString(3);
                group.size = c.getLong(4);
                group.state = c.getInt(5);
                groups.add(group);
            }
        } finally {
            // Closing in finally frees the cursor even when a read throws.
            c.close();
        }
        return groups;
    }

    /**
     * This is a linear scan over all rows; it returns null when no row matches, including for a
     * null code.
     */
    public SoundFilesGroup getSoundFilesGroup(String code) {
        for (SoundFilesGroup group : getSoundFilesGroups()) {
            if (group.code.equals(code)) {
                return group;
            }
        }
        return null;
    }

    public void saveSoundFilesGroup(SoundFilesGroup group) {
        ContentValues values = new ContentValues();
        values.put("Code", group.code);
        values.put("Name", group.name);
        values.put("Version", group.version);
        values.put("File", group.file);
        values.put("Size", group.size);
        values.put("State", group.state);
        // With CONFLICT_REPLACE, a row with the same Code is removed and the new one inserted, so
        // this call both inserts and updates, overwriting every column.
        dao.getDatabase().insertWithOnConflict("SoundFilesGroups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateState(String code, int state) {
        ContentValues values = new ContentValues();
        values.put("State", state);
        // Only the row with this Code changes; an unknown code changes nothing and inserts no row.
        dao.getDatabase().update("SoundFilesGroups", values, "Code=?", new String[] { code });
    }
}
