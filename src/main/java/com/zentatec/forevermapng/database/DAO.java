/*
 * Opens the one SQLite file holding map packages, region trees, favourites and recents, and POI
 * categories. SQLiteOpenHelper calls onCreate on first open and onUpgrade when DATABASE_VERSION
 * rises, and both run the same IF NOT EXISTS statements. Callers take the connection from
 * getDatabase, which keeps a single instance open.
 */
package com.zentatec.forevermapng.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The application's one SQLite database; the DAOs share its single writable connection. */
public class DAO extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "forevermap.db";

    /**
     * Raising this makes onUpgrade run, which only adds tables that are missing; an existing table
     * keeps its old columns.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Run in array order; each statement does nothing when its table exists, so running them again
     * leaves existing tables and rows untouched.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS MapPackages (Key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, Code TEXT UNIQUE, Name TEXT, Path TEXT, "
                    + "ZipPath TEXT, TexturesBigFilePath TEXT, TexturesBigFileSize INTEGER, Size INTEGER, SkmSize INTEGER, UnzipSize INTEGER, "
                    + "LatMax DOUBLE, LatMin DOUBLE, LongMax DOUBLE, LongMin DOUBLE, Type TEXT, State INTEGER, PurchasePushActionTime INTEGER, "
                    + "PurchasePushUsageCounter INTEGER, DownloadedBytes INTEGER, Cleared INTEGER, BigFlag INTEGER, Price TEXT, "
                    + "DownloadOrder INTEGER, DownloadPath TEXT)",
            "CREATE TABLE IF NOT EXISTS MapWorld (Key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, Code TEXT UNIQUE, ParentCode TEXT)",
            "CREATE TABLE IF NOT EXISTS USRegions (Key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, Code TEXT UNIQUE, ParentCode TEXT)",
            "CREATE TABLE IF NOT EXISTS RecentFavorites (Id INTEGER PRIMARY KEY AUTOINCREMENT, IsFavorite INTEGER, Name TEXT, Type INTEGER, "
                    + "Latitude DOUBLE, Longitude DOUBLE, MercatorX DOUBLE, MercatorY DOUBLE, ZoomLevel INTEGER, Vicinity TEXT, Address TEXT, "
                    + "ServerId INTEGER, Timestamp INTEGER, ChangeType INTEGER)",
            "CREATE TABLE IF NOT EXISTS PlaceTypes (PlaceTypeId INTEGER PRIMARY KEY, Category TEXT, CategoryId DOUBLE, ZoomLevel INTEGER, "
                    + "Name TEXT, Priority INTEGER, TextureId INTEGER)" };

    private SQLiteDatabase database;

    public DAO(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** The same open, writable database on every call. */
    public synchronized SQLiteDatabase getDatabase() {
        // Synchronized so two threads cannot both open a connection; a closed one is replaced, and
        // the first getWritableDatabase call is what triggers onCreate or onUpgrade.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }
}
