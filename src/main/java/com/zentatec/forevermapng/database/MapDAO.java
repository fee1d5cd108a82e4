/*
 * Reads and writes the map catalogue kept in SQLite. MapPackages holds one row per downloadable
 * map, MapWorld links each map code to a parent code, and USRegions links state codes to region
 * codes. insertMaps fills these tables, or their Temp twins when a full maps update is staged, and
 * updateMapsTablesAfterMapsUpdate then drops the live tables and renames the Temp ones into place.
 * updateCurrentTableDefinition instead rebuilds MapPackages from an older column layout. The
 * readers join MapWorld or USRegions to MapPackages on Code and turn rows into DownloadResource or
 * Continent objects. On a "no such column" or "out of range" error, several of them and insertMaps
 * rebuild the database through forceDatabaseAndSoundsUpdate and call themselves again.
 */
package com.zentatec.forevermapng.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Continent;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.SoundDataParser;
import com.zentatec.forevermapng.util.UpdateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to process maps data.
 *
 */
public class MapDAO {

    /**
     * Database select error for corrupt database.
     */
    private String NO_SUCH_COLUMN = "no such column";

    /**
     * Insert error for corrupt database.
     */
    private String OUT_OF_RANGE = "out of range";

    /**
     * Value for updating/creating the table for the current version.
     */
    private String createTheUpdatedTableStatement = new StringBuilder("CREATE TABLE IF NOT EXISTS ")

            .append("MapPackagesUpdated")
            .append(" (")
            .append("Key")
            .append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
            .append("Code")
            .append(" TEXT UNIQUE, ")
            .append("Name")
            .append(" TEXT, ")
            .append("Path")
            .append(" TEXT, ")
            .append("ZipPath")
            .append(" TEXT, ")
            .append("TexturesBigFilePath")
            .append(" TEXT, ")
            .append("TexturesBigFileSize")
            .append(" INTEGER, ")
            .append("Size")
            .append(" INTEGER, ")
            .append("SkmSize")
            .append(" INTEGER, ")
            .append("UnzipSize")
            .append(" INTEGER, ")
            .append("LatMax")
            .append(" DOUBLE, ")
            .append("LatMin")
            .append(" DOUBLE, ")
            .append("LongMax")
            .append(" DOUBLE, ")
            .append("LongMin")
            .append(" DOUBLE, ")
            .append("Type").append(" TEXT, ")
            .append("State")
            .append(" INTEGER, ")
            .append("PurchasePushActionTime")
            .append(" INTEGER, ")
            .append("PurchasePushUsageCounter")
            .append(" INTEGER, ")
            .append("DownloadedBytes")
            .append(" INTEGER, ")
            .append("Cleared")
            .append(" INTEGER, ")
            .append("BigFlag")
            .append(" INTEGER, ").append("Price")
            .append(" TEXT, ")
            .append("DownloadOrder")
            .append(" INTEGER, ")
            .append("DownloadPath")
            .append(" TEXT)").toString();

    /**
     * Insert from, if a table for the May 2013 update was created.
     */
    private String insertValuesFromMay2013Version = new StringBuilder("INSERT INTO ")
            .append("MapPackagesUpdated")
            .append(" SELECT ")
            .append("Key")
            .append(",")
            .append("Code")
            .append(",")
            .append("Name")
            .append(",")
            .append("Path")
            .append(",")
            .append("ZipPath")
            .append(",")
            .append("\"\"")
            .append(",")
            .append("0")
            .append(",")
            .append("Size")
            .append(",")
            .append("-1")
            .append(",")
            .append("UnzipSize")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("Type")
            .append(",")
            .append("State")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("DownloadedBytes")
            .append(",")
            .append("Cleared")
            .append(",")
            .append("BigFlag")
            .append(",")
            .append("Price")
            .append(",")
            .append("DownloadOrder")
            .append(",")
            .append("DownloadPath")
            .append(" FROM ")
            .append("MapPackages")
            .toString();

    /**
     * Insert from, if a table for the September 2013 update was created.
     */
    private String insertValuesFromSeptember2013Version = new StringBuilder("INSERT INTO ")
            .append("MapPackagesUpdated")
            .append(" SELECT ")
            .append("Key")
            .append(",")
            .append("Code")
            .append(",")
            .append("Name")
            .append(",")
            .append("Path")
            .append(",")
            .append("ZipPath")
            .append(",")
            .append("\"\"")
            .append(",")
            .append("0")
            .append(",")
            .append("Size")
            .append(",")
            .append("SkmSize")
            .append(",")
            .append("UnzipSize")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("Type")
            .append(",")
            .append("State")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("DownloadedBytes")
            .append(",")
            .append("Cleared")
            .append(",")
            .append("BigFlag")
            .append(",")
            .append("Price")
            .append(",")
            .append("DownloadOrder")
            .append(",")
            .append("DownloadPath")
            .append(" FROM ")
            .append("MapPackages")
            .toString();

    /**
     * Insert from, if a table for the February 2014 update was created.
     */
    private String insertValuesFromFebruary2014Version = new StringBuilder("INSERT INTO ")
            .append("MapPackagesUpdated")
            .append(" SELECT ")
            .append("Key")
            .append(",")
            .append("Code")
            .append(",")
            .append("Name")
            .append(",")
            .append("Path")
            .append(",")
            .append("ZipPath")
            .append(",")
            .append("TexturesBigFilePath")
            .append(",")
            .append("TexturesBigFileSize")
            .append(",")
            .append("Size")
            .append(",")
            .append("SkmSize")
            .append(",")
            .append("UnzipSize")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("0")
            .append(",")
            .append("Type")
            .append(",")
            .append("State")
            .append(",")
            .append("PurchasePushActionTime")
            .append(",")
            .append("PurchasePushUsageCounter")
            .append(",")
            .append("DownloadedBytes")
            .append(",")
            .append("Cleared")
            .append(",")
            .append("BigFlag")
            .append(",")
            .append("Price")
            .append(",")
            .append("DownloadOrder")
            .append(",")
            .append("DownloadPath")
            .append(" FROM ")
            .append("MapPackages")
            .toString();

    /**
     * Create a table for ids for bigFlag identifiers.
     */
    private String createMapsFlagsIdentifiersTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append("MapFlagsIdentifiers").append(" (")
            .append("Code").append(" TEXT UNIQUE, ")
            .append("BigFlag").append(" INTEGER)").toString();

    /**
     * Remove the table for ids for bigFlag identifiers.
     */
    private String removeMapsFlagsIdentifiersTableStatement = new StringBuilder("DROP TABLE IF EXISTS ")
            .append("MapFlagsIdentifiers").toString();

    /**
     * Create USRegions table.
     */
    private String createUSRegionsTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append("USRegions").append(" (")
            .append("Key")
            .append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
            .append("Code").append(" TEXT UNIQUE, ")
            .append("ParentCode").append(" TEXT)").toString();

    /**
     * Temporary MapWorld table for the maps update
     */
    private String createMapWorldTemporaryTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append("MapWorldTemp").append(" (")
            .append("Key")
            .append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
            .append("Code").append(" TEXT UNIQUE, ")
            .append("ParentCode").append(" TEXT)").toString();

    /**
     * Temporary MapsPackages table for the maps update
     */
    private String createMapPackagesTemporaryTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append("MapPackagesTemp").append(" (")
            .append("Key")
            .append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
            .append("Code").append(" TEXT UNIQUE, ")
            .append("Name").append(" TEXT, ")
            .append("Path").append(" TEXT, ")
            .append("ZipPath").append(" TEXT, ")
            .append("TexturesBigFilePath").append(" TEXT, ")
            .append("TexturesBigFileSize").append(" INTEGER, ")
            .append("Size").append(" INTEGER, ")
            .append("SkmSize").append(" INTEGER, ")
            .append("UnzipSize").append(" INTEGER, ")
            .append("LatMax").append(" DOUBLE, ")
            .append("LatMin").append(" DOUBLE, ")
            .append("LongMax").append(" DOUBLE, ")
            .append("LongMin").append(" DOUBLE, ")
            .append("Type").append(" TEXT, ")
            .append("State").append(" INTEGER, ")
            .append("PurchasePushActionTime").append(" INTEGER, ")
            .append("PurchasePushUsageCounter").append(" INTEGER, ")
            .append("DownloadedBytes").append(" INTEGER, ")
            .append("Cleared").append(" INTEGER, ")
            .append("BigFlag").append(" INTEGER, ")
            .append("Price").append(" TEXT, ")
            .append("DownloadOrder").append(" INTEGER, ")
            .append("DownloadPath").append(" TEXT)").toString();

    /**
     * Temporary USRegions table for the maps update
     */
    private String createUSRegionsTemporaryTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append("USRegionsTemp").append(" (")
            .append("Key")
            .append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
            .append("Code").append(" TEXT UNIQUE, ")
            .append("ParentCode").append(" TEXT)").toString();

    /**
     * Remove map packages table statement.
     */
    private String removeMapPackagesTableStatement = new StringBuilder("DROP TABLE IF EXISTS ")
            .append("MapPackages").toString();

    /**
     * Remove MapWorld table statement.
     */
    private String removeMapWorldTableStatement = new StringBuilder("DROP TABLE IF EXISTS ")
            .append("MapWorld").toString();

    /**
     * Remove map regions table statement.
     */
    private String removeMapRegionsTableStatement = new StringBuilder("DROP TABLE IF EXISTS ")
            .append("USRegions").toString();

    /**
     * Update tables for application update
     */
    private String updateMapPackagesForApplicationUpdateStatement = new StringBuilder("ALTER TABLE ")
            .append("MapPackagesUpdated").append(" RENAME TO ")
            .append("MapPackages").toString();

    /**
     * Update MapPackages table for maps update
     */
    private String updateMapPackagesForMapsUpdateStatement = new StringBuilder("ALTER TABLE ")
            .append("MapPackagesTemp").append(" RENAME TO ")
            .append("MapPackages").toString();

    /**
     * Update MapWorld table for maps update
     */
    private String updateMapWorldForMapsUpdateStatement = new StringBuilder("ALTER TABLE ")
            .append("MapWorldTemp").append(" RENAME TO ")
            .append("MapWorld").toString();

    /**
     * Update USRegions table for maps update
     */
    private String updateMapRegionsForMapsUpdateStatement = new StringBuilder("ALTER TABLE ")
            .append("USRegionsTemp").append(" RENAME TO ")
            .append("USRegions").toString();

    /**
     * Helper object which is used to obtain a connection to the database.
     */
    private final DAO dao;

    /**
     * Constructor.
     *
     * @param dao helper object which is used to obtain a connection to the database.
     */
    public MapDAO(final DAO dao) {
        // Every query, update and transaction in this class goes through dao.getDatabase(), which
        // is called again at each use rather than kept in a field here.
        this.dao = dao;
    }

    /**
     * Inserts the maps list in the database.
     *
     * @param downloadMaps     main maps list
     * @param mapWorld         maps world
     * @param usRegions        the us regions list if exist
     * @param tempTablesNeeded is true if the temp tables must be created
     */
    public void insertMaps(List<DownloadResource> downloadMaps, Map<String, String> mapWorld,
                           final Map<String,
            String> usRegions, final boolean tempTablesNeeded) {
        // The outer transaction opened here spans the whole method, and each block below opens a
        // nested transaction inside it. On Android a nested transaction only becomes durable when
        // the outermost one ends successfully. All inserts of one call are therefore kept or
        // dropped together, whatever the inner blocks mark.
        try {
            dao.getDatabase().beginTransaction();
            // create the temp tables before the insert
            if (tempTablesNeeded) {
                dao.getDatabase().beginTransaction();
                dao.getDatabase().execSQL(createMapWorldTemporaryTable);
                dao.getDatabase().execSQL(createMapPackagesTemporaryTable);
                dao.getDatabase().execSQL(createUSRegionsTemporaryTable);
                // Marking the table creation successful before ending it keeps this nested block
                // from failing the outer transaction; an unmarked nested end would make the outer
                // commit roll back.
                dao.getDatabase().setTransactionSuccessful();
                dao.getDatabase().endTransaction();
            }
            // A null mapWorld skips the MapWorld insert and leaves that table as it was; usRegions
            // and downloadMaps are treated the same way below.
            if (mapWorld != null) {
                dao.getDatabase().beginTransaction();
                // The target table is chosen by tempTablesNeeded. The three placeholders are Key,
                // Code and ParentCode, the column order of both MapWorld and MapWorldTemp.
                StringBuilder insertCommand = new StringBuilder("INSERT INTO ");
                if (tempTablesNeeded) {
                    insertCommand.append("MapWorldTemp").append(" VALUES (?,?,?);");
                } else {
                    insertCommand.append("MapWorld").append(" VALUES (?,?,?);");
                }
                // Keys are assigned here instead of by AUTOINCREMENT. They restart at 1 on every
                // call and rise by one per entry, so a target table that already holds rows with
                // those keys makes execute throw a constraint error.
                int currentPrimaryKey = 0;
                // The statement is compiled once and reused for each entry, and clearBindings
                // drops the previous row's values before the new ones are bound.
                SQLiteStatement insertStatement = dao.getDatabase().compileStatement(
                        insertCommand.toString());
                // The iteration order of the map decides which key each code receives; for a
                // HashMap that order is unspecified, so keys carry no meaning beyond uniqueness.
                for (Map.Entry<String, String> currentEntry : mapWorld.entrySet()) {
                    int insertIndex = 1;
                    currentPrimaryKey++;
                    insertStatement.clearBindings();
                    insertStatement.bindLong(insertIndex++, currentPrimaryKey);
                    insertStatement.bindString(insertIndex++, currentEntry.getKey());
                    // A null parent code is stored as an empty string because bindString rejects
                    // null with an IllegalArgumentException.
                    if (currentEntry.getValue() != null) {
                        insertStatement.bindString(insertIndex, currentEntry.getValue());
                    } else {
                        insertStatement.bindString(insertIndex, "");
                    }
                    insertStatement.execute();
                }
                // The statement is closed before the nested transaction ends. If execute throws,
                // this close and the commit marks below are skipped and control goes to the catch
                // blocks.
                insertStatement.close();
                dao.getDatabase().setTransactionSuccessful();
                // end the sql transaction => commit the inserts
                dao.getDatabase().endTransaction();
            }
            // USRegions rows have the same three columns as MapWorld, the key, the state code and
            // the region code, and the loop below mirrors the MapWorld one, including the keys
            // restarting at 1.
            if (usRegions != null) {
                dao.getDatabase().beginTransaction();
                StringBuilder insertCommand = new StringBuilder("INSERT INTO ");
                if (tempTablesNeeded) {
                    insertCommand.append("USRegionsTemp").append(" VALUES (?,?,?);");
                } else {
                    insertCommand.append("USRegions").append(" VALUES (?,?,?);");
                }
                int currentPrimaryKey = 0;
                SQLiteStatement insertStatement = dao.getDatabase().compileStatement(
                        insertCommand.toString());
                for (Map.Entry<String, String> currentEntry : usRegions.entrySet()) {
                    int insertIndex = 1;
                    currentPrimaryKey++;
                    insertStatement.clearBindings();
                    insertStatement.bindLong(insertIndex++, currentPrimaryKey);
                    insertStatement.bindString(insertIndex++, currentEntry.getKey());
                    if (currentEntry.getValue() != null) {
                        insertStatement.bindString(insertIndex, currentEntry.getValue());
                    } else {
                        insertStatement.bindString(insertIndex, "");
                    }
                    insertStatement.execute();
                }
                insertStatement.close();
                dao.getDatabase().setTransactionSuccessful();
                // end the sql transaction => commit the inserts
                dao.getDatabase().endTransaction();
            }
            // The MapPackages insert runs last. Every element of downloadMaps is visited, and the
            // whole list is also searched for the parent of each city.
            if (downloadMaps != null) {
                dao.getDatabase().beginTransaction();
                StringBuilder insertCommand = new StringBuilder("INSERT INTO ");
                // Together with the opening placeholder, the 23 added by the loop give 24
                // placeholders, one for each MapPackages column from Key to DownloadPath in table
                // order. The bind calls below must keep exactly that order; a missing or extra
                // bind shifts every later value into the wrong column.
                if (tempTablesNeeded) {
                    insertCommand.append("MapPackagesTemp").append(" VALUES (?");
                } else {
                    insertCommand.append("MapPackages").append(" VALUES (?");
                }
                for (int i = 0; i < 23; i++) {
                    insertCommand.append(",?");
                }
                insertCommand.append(");");

                // Keys count only the maps actually stored. With the list country, null, region,
                // city, the country gets key 1 and the city key 2, because the null entry and the
                // region are skipped before currentPrimaryKey is incremented.
                int currentPrimaryKey = 0;
                SQLiteStatement insertStatement = dao.getDatabase().compileStatement(
                        insertCommand.toString());
                for (DownloadResource currentMap : downloadMaps) {
                    // regions are not stored in the map packages table
                    if (currentMap != null && !"region".equals(currentMap.getType())) {
                        int insertIndex = 1;
                        currentPrimaryKey++;
                        insertStatement.clearBindings();
                        insertStatement.bindLong(insertIndex++, currentPrimaryKey);
                        // The code is required to be non-null: it is bound directly, and for
                        // cities and for the flag lookup it is cut with substring(0, 2), which
                        // throws for codes shorter than two characters.
                        insertStatement.bindString(insertIndex++, currentMap.getCode());
                        StringBuilder nameInAllSpecifiedLanguages = new StringBuilder();
                        // Names are stored as one string of language=value pairs joined by ';'.
                        // For a city each value also carries the first two characters of its code
                        // and the parent's name in the same language: with code XY12, names
                        // {en=Town} and a parent XY named {en=Land}, the pair becomes en=XY \
                        // Town\Land. A language missing from the parent's names puts the text null
                        // in that place.
                        if (currentMap.getType() != null && currentMap.getType().equals("city")) {
                            // the current map is a city => concatenate the current locale city name with the country
                            // name to obtain the city description
                            String parentCode = currentMap.getCode().substring(0, 2);
                            // The parent is looked up in the incoming list, not in the database.
                            // If the parent country is not in the same downloadMaps list, or
                            // either side has no names, the city gets no name pairs and an empty
                            // Name is stored.
                            DownloadResource parentMap = getMapByCode(downloadMaps, parentCode);
                            if (currentMap.getNames() != null && parentMap != null && parentMap.getNames() != null) {
                                for (Map.Entry<String, String> currentEntry : currentMap.getNames().entrySet()) {
                                    nameInAllSpecifiedLanguages.append(currentEntry.getKey()).append("=")
                                            .append(parentCode).append(" \\ ")
                                            .append(currentEntry.getValue()).append("\\")
                                            .append(parentMap.getNames().get(currentEntry.getKey()))
                                            .append(";");
                                }
                            }
                        } else if (currentMap.getNames() != null) {
                            // Other maps store each pair unchanged: {en=Land, de=Land2} becomes
                            // en=Land;de=Land2 once the trailing ';' is removed below, with the
                            // pair order taken from the names map.
                            for (Map.Entry<String, String> currentEntry : currentMap.getNames().entrySet()) {
                                nameInAllSpecifiedLanguages.append(currentEntry.getKey()).append("=")
                                        .append(currentEntry.getValue()).append(";");
                            }
                        }
                        // Any non-empty result ends in ';', which the substring drops. An empty
                        // builder, from missing names or a missing parent, is stored as an empty
                        // string.
                        if (nameInAllSpecifiedLanguages.length() > 1) {
                            insertStatement.bindString(insertIndex++,
                                    nameInAllSpecifiedLanguages.substring(0, nameInAllSpecifiedLanguages.length() - 1));
                        } else {
                            insertStatement.bindString(insertIndex++, "");
                        }
                        // Each nullable text field is bound as an empty string when null, since
                        // bindString does not accept null. Readers therefore get "" rather than
                        // null for Path, ZipPath, TexturesBigFilePath, Type, Price and
                        // DownloadPath written here.
                        if (currentMap.getPath() != null) {
                            insertStatement.bindString(insertIndex++, currentMap.getPath());
                        } else {
                            insertStatement.bindString(insertIndex++, "");
                        }
                        if (currentMap.getZipPath() != null) {
                            insertStatement.bindString(insertIndex++, currentMap.getZipPath());
                        } else {
                            insertStatement.bindString(insertIndex++, "");
                        }
                        if (currentMap.getTexturesBigFilePath() != null) {
                            insertStatement.bindString(insertIndex++, currentMap.getTexturesBigFilePath());
                        } else {
                            insertStatement.bindString(insertIndex++, "");
                        }
                        // The four size values pass through an int cast before bindLong, so a size
                        // above Integer.MAX_VALUE is stored wrapped: 2147483648 becomes
                        // -2147483648.
                        insertStatement.bindLong(insertIndex++, (int) currentMap.getTexturesBigFileSize());
                        insertStatement.bindLong(insertIndex++, (int) currentMap.getSize());
                        insertStatement.bindLong(insertIndex++, (int) currentMap.getSkmSize());
                        insertStatement.bindLong(insertIndex++, (int) currentMap.getUnzippedSize());
                        // The bounding-box values fill LatMax, LatMin, LongMax and LongMin in that
                        // order, matching the table columns after UnzipSize.
                        insertStatement.bindDouble(insertIndex++, currentMap.getBbLatMax());
                        insertStatement.bindDouble(insertIndex++, currentMap.getBbLatMin());
                        insertStatement.bindDouble(insertIndex++, currentMap.getBbLongMax());
                        insertStatement.bindDouble(insertIndex++, currentMap.getBbLongMin());
                        if (currentMap.getType() != null) {
                            insertStatement.bindString(insertIndex++, currentMap.getType());
                        } else {
                            insertStatement.bindString(insertIndex++, "");
                        }
                        // State, push action time, push usage counter and downloaded bytes are
                        // stored as the DownloadResource holds them, without the int cast used for
                        // the sizes above.
                        insertStatement.bindLong(insertIndex++, currentMap.getState());
                        insertStatement.bindLong(insertIndex++, currentMap.getPurchasePushActionTime());
                        insertStatement.bindLong(insertIndex++, currentMap.getPurchasePushUsageCounter());
                        insertStatement.bindLong(insertIndex++, currentMap.getNoDownloadedBytes());
                        // The cleared flag is kept as 1 or 0; the readers turn it back into a
                        // boolean by comparing the stored value with 1.
                        if (currentMap.isClearedFromStatusList()) {
                            insertStatement.bindLong(insertIndex++, 1);
                        } else {
                            insertStatement.bindLong(insertIndex++, 0);
                        }
                        // BigFlag is not taken from the DownloadResource. It is the id of the
                        // drawable named flag_ plus the lower-cased first two characters of the
                        // code, looked up through BaseActivity.currentActivity, which therefore
                        // must be set. getIdentifier returns 0 when no such drawable exists, and 0
                        // is stored then.
                        insertStatement.bindLong(insertIndex++, BaseActivity.currentActivity.getResources()
                                .getIdentifier("flag_" + currentMap.getCode().toLowerCase().substring(0, 2),
                                        "drawable", BaseActivity.currentActivity
                                                .getPackageName()));
                        if (currentMap.getPrice() != null) {
                            insertStatement.bindString(insertIndex++, currentMap.getPrice());
                        } else {
                            insertStatement.bindString(insertIndex++, "");
                        }
                        // set 0 for the download order for all values
                        insertStatement.bindLong(insertIndex++, 0);
                        // DownloadPath is the last of the 24 values, so insertIndex is used
                        // without the post-increment.
                        if (currentMap.getDownloadPath() != null) {
                            insertStatement.bindString(insertIndex, currentMap.getDownloadPath());
                        } else {
                            insertStatement.bindString(insertIndex, "");
                        }
                        // Each execute inserts one row. A failure throws out of the loop straight
                        // to the catch blocks, skipping the close and the commit marks below.
                        insertStatement.execute();
                    }
                }
                insertStatement.close();
                dao.getDatabase().setTransactionSuccessful();
                // end the sql transaction => commit the inserts
                dao.getDatabase().endTransaction();
            }
            Logging.writeLog("MapDAO", "Maps were inserted into database !!!", 0);
            // Marking the outer transaction successful is the final step of the try. The outer
            // transaction itself ends in the finally block through endOpenTransactions, and only
            // then are the inserts committed.
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException ex) {
            // An "out of range" message is treated as a schema that no longer matches. The
            // failed insert is rolled back, the database and sounds are rebuilt, then the whole
            // insert is retried with the same arguments. The retry recurses for as long as the
            // same message comes back. Any other SQLException is logged nowhere and rolls the
            // insert back.
            if (ex.getMessage().contains(OUT_OF_RANGE)) {
                Logging.writeLog("MapDAO",
                        "Out of range error => reconstruct database: insertMaps method ; message = "
                                + ex.getMessage(), 0);

                // Ending the open transactions here rolls this attempt back, because the outer one
                // was not yet marked successful, and leaves the thread without a transaction
                // before the rebuild runs its own statements.
                endOpenTransactions();
                forceDatabaseAndSoundsUpdate();
                // The retry opens its own outer transaction and ends it in its own finally. When
                // it returns, the finally of this call finds no transaction open and its loop does
                // nothing.
                insertMaps(downloadMaps, mapWorld, usRegions, tempTablesNeeded);
            }
        } catch (IllegalArgumentException ex) {
            // IllegalArgumentException is handled like SQLException because the bind calls report
            // an index out of range through it. Any other IllegalArgumentException falls through
            // to the finally, which rolls the insert back without a log line.
            if (ex.getMessage().contains(OUT_OF_RANGE)) {
                Logging.writeLog("MapDAO",
                        "Out of range error => reconstruct database: insertMaps method ; message = "
                                + ex.getMessage(), 0);

                endOpenTransactions();
                forceDatabaseAndSoundsUpdate();
                insertMaps(downloadMaps, mapWorld, usRegions, tempTablesNeeded);
            }
        } finally {
            // This runs on every path, including after a retry returns. It ends an inner
            // transaction that an exception left open and the outer transaction opened at the start
            // of the method, which commits only when the try block marked it successful.
            endOpenTransactions();
        }
    }

    /**
     * Ends every transaction still open on this thread; one not marked successful rolls back with
     * its enclosing transactions. insertMaps' callers hold no transaction of their own.
     */
    private void endOpenTransactions() {
        // inTransaction stays true while any nesting level is open, and each endTransaction closes
        // one level. Two open levels take two passes; a level not marked successful makes the
        // outermost end roll back.
        while (dao.getDatabase().inTransaction()) {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Delete all maps.
     */
    public void deleteAllMaps() {
        try {
            // The three deletes share one transaction, so a failure in any of them leaves all
            // three tables as they were. A null where clause deletes every row.
            dao.getDatabase().beginTransaction();
            // method: delete the content of the table
            dao.getDatabase().delete("MapPackages", null, null);
            // method: delete the content of the table
            dao.getDatabase().delete("MapWorld", null, null);
            // method: delete the content of the table
            dao.getDatabase().delete("USRegions", null, null);
            dao.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            // On an SQLException the failure is logged and the finally ends the transaction
            // unmarked, which rolls back any delete that had already run.
            Logging.writeLog("MapDAO", "SQL EXCEPTION AT DELETE ALL MAPS OPERATION: " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to retrieve the available maps of the given types.
     *
     * @param mapTypes the map types for the selection (for example "country", "state" or "city")
     * @return the list of available maps or null if none was found
     */
    public List<DownloadResource> getAvailableMapsForACertainType(final String... mapTypes) {
        // The select list fixes the column indexes read below: 0 and 1 come from MapWorld, 2 to 22
        // from MapPackages. Adding or moving a column means shifting every getter index after it.
        StringBuilder query = new StringBuilder();

        // add the code and parent code from the MapWorld table and the details of the map from the
        // MapPackages table
        query.append("SELECT mw.").append("Code").append(", mw.")
                .append("ParentCode").append(", mp.")
                .append("Name").append(", mp.")
                .append("Path").append(", mp.")
                .append("ZipPath").append(", mp.")
                .append("TexturesBigFilePath")
                .append(", mp.")
                .append("TexturesBigFileSize")
                .append(", mp.")
                .append("Size")
                .append(", mp.")
                .append("SkmSize")
                .append(", mp.")
                .append("UnzipSize")
                .append(", mp.")
                .append("LatMax").append(", mp.")
                .append("LatMin").append(", mp.")
                .append("LongMax")
                .append(", mp.")
                .append("LongMin")
                .append(", mp.")
                .append("Type")
                .append(", mp.")
                .append("State")
                .append(", mp.")
                .append("PurchasePushActionTime")
                .append(", mp.")
                .append("PurchasePushUsageCounter")
                .append(", mp.")
                .append("DownloadedBytes")
                .append(", mp.")
                .append("Cleared")
                .append(", mp.").append("BigFlag")
                .append(", mp.").append("Price")
                .append(", mp.").append("DownloadPath")
                .append(" FROM ").append("MapWorld").append(" mw INNER JOIN ")
                .append("MapPackages").append(" mp ON mw.")
                .append("Code").append(" = mp.")
                .append("Code");
        // Each type adds one Type=? test joined by or, so the placeholders match mapTypes one for
        // one: three types give WHERE mp.Type=? or mp.Type=? or mp.Type=?. With no types there is
        // no WHERE clause and every joined row is returned, while rawQuery still receives the null
        // or empty array as its arguments.
        if (mapTypes != null && mapTypes.length > 0) {
            query.append(" WHERE mp.").append("Type")
                    .append("=?");
            for (int i = 1; i < mapTypes.length; i++) {
                query.append(" or mp.").append("Type")
                        .append("=?");
            }
        }
        Cursor resultCursor = null;
        List<DownloadResource> information = null;
        try {
            // The inner join returns only maps present in both MapWorld and MapPackages; a
            // MapPackages row with no MapWorld entry, or the reverse, is left out.
            resultCursor = dao.getDatabase().rawQuery(query.toString(), mapTypes);
            // An empty result gives null rather than an empty list, so callers have to check for
            // null.
            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new ArrayList<DownloadResource>();
                try {
                    DownloadResource currentMap;
                    // moveToFirst followed by the isAfterLast and moveToNext loop visits each row
                    // once. The inner finally closes the cursor even if a getter throws.
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        currentMap.setParentCode(resultCursor.getString(1));
                        currentMap.setNames(resultCursor.getString(2));
                        currentMap.setPath(resultCursor.getString(3));
                        currentMap.setZipPath(resultCursor.getString(4));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(5));
                        // Sizes are read back with getInt, so they are limited to the int range on
                        // the way out, just as the insert limits them on the way in.
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(6));
                        currentMap.setSize(resultCursor.getInt(7));
                        currentMap.setSkmSize(resultCursor.getInt(8));
                        currentMap.setUnzippedSize(resultCursor.getInt(9));
                        currentMap.setBbLatMax(resultCursor.getDouble(10));
                        currentMap.setBbLatMin(resultCursor.getDouble(11));
                        currentMap.setBbLongMax(resultCursor.getDouble(12));
                        currentMap.setBbLongMin(resultCursor.getDouble(13));
                        currentMap.setType(resultCursor.getString(14));
                        // State is narrowed to a byte, so only stored values from -128 to 127 come
                        // back unchanged.
                        currentMap.setState((byte) resultCursor.getInt(15));
                        currentMap.setPurchasePushActionTime(resultCursor.getLong(16));
                        currentMap.setPurchasePushUsageCounter(resultCursor.getInt(17));
                        currentMap.setNoDownloadedBytes(resultCursor.getInt(18));
                        // Cleared reads as true only for the stored value 1; any other number
                        // reads as false.
                        currentMap.setClearedFromStatusList(resultCursor.getInt(19) == 1);
                        // The BigFlag column, the flag drawable id stored by insertMaps or
                        // updateMapsFlags, is handed to setBigID.
                        currentMap.setBigID(resultCursor.getInt(20));
                        currentMap.setPrice(resultCursor.getString(21));
                        currentMap.setDownloadPath(resultCursor.getString(22));
                        information.add(currentMap);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            // A missing column is taken as an out-of-date schema. The cursor is already closed,
            // the database is rebuilt, and the same query runs again with the same types. Any
            // other SQLite error makes the method return null.
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database: getAvailableMapsForACertainType method ; message = "
                                + ex.getMessage(), 0);

                forceDatabaseAndSoundsUpdate();
                // The retried call handles its own errors the same way, so if the column is still
                // missing after the rebuild it rebuilds and retries again.
                information = getAvailableMapsForACertainType(mapTypes);
            } else {
                information = null;
            }
        }
        return information;

    }

    /**
     * Method to obtain the parent name for a certain code.
     *
     * @param code the child map code
     * @return the parent map name or null if it was not found
     */
    public String getParentNameForChildCode(final String code) {
        // The result stays null unless the child map is found in both tables and its parent has a
        // MapPackages row with a name.
        String resultParent = null;
        final StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT mw.").append("ParentCode")
                .append(" FROM ").append("MapWorld").append(" mw INNER JOIN ")
                .append("MapPackages").append(" mp ON mw.")
                .append("Code").append("= mp.")
                .append("Code").append(" WHERE mp.")
                .append("Code").append("=?");
        // The code is upper-cased before binding, so the lookup matches codes stored in upper case
        // whatever case the caller passes; a null code throws from toUpperCase.
        final Cursor resultCursor = dao.getDatabase().rawQuery(query.toString(),
                new String[]{code.toUpperCase()});
        // DISTINCT and the join keep only parent codes of maps present in both tables. The first
        // row's parent code is then turned into a display name by getMapNameByCode.
        if (resultCursor.getCount() > 0) {
            resultCursor.moveToFirst();
            resultParent = getMapNameByCode(resultCursor.getString(0));
        }
        resultCursor.close();
        return resultParent;
    }

    /**
     * Method that returns the parents of all children that have a specified state.
     *
     * @param state the children state
     * @return list with all parents
     */
    public List<DownloadResource> getParentsOfChildren(final byte state) {
        // Two queries run in turn: the first collects the distinct parent codes of maps in the
        // given state, the second loads code, names and type of those parents from MapPackages.
        // The result is null when either query finds nothing.
        List<DownloadResource> information = null;
        StringBuilder query = new StringBuilder();
        // select the parent codes of the maps with the given state
        query.append("SELECT DISTINCT mw.").append("ParentCode")
                .append(" FROM ").append("MapWorld").append(" mw INNER JOIN ")
                .append("MapPackages").append(" mp ON mw.")
                .append("Code").append("= mp.")
                .append("Code").append(" WHERE mp.")
                .append("State").append("=?");
        // The byte state is bound as its decimal text, so 3 becomes "3"; SQLite compares it with
        // the INTEGER State column by that column's numeric affinity.
        Cursor resultCursor = dao.getDatabase().rawQuery(query.toString(),
                new String[]{Byte.toString(state)});
        if (resultCursor != null && resultCursor.getCount() > 0) {
            List<String> countriesCodes = new ArrayList<String>();
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    countriesCodes.add(resultCursor.getString(0));
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
            // The parent codes are read and the cursor closed before the second query is built, so
            // only one cursor is open at a time.
            if (countriesCodes.size() > 0) {
                query = new StringBuilder();
                // select the code, names and type of the parent maps
                query.append("SELECT ").append("Code").append(", ")
                        .append("Name").append(", ")
                        .append("Type").append(" FROM ")
                        .append("MapPackages");
                // One Code=? test per parent code, joined by or: two parents give WHERE Code=? or
                // Code=?, bound from countriesCodes in list order.
                query.append(" WHERE ").append("Code")
                        .append("=?");
                for (int i = 1; i < countriesCodes.size(); i++) {
                    query.append(" or ").append("Code")
                            .append("=?");
                }
                // The variable is reused for the second cursor; the first was already closed in
                // the finally above.
                resultCursor = dao.getDatabase().rawQuery(query.toString(),
                        countriesCodes.toArray(new String[countriesCodes.size()]));
                try {
                    // A parent code with no MapPackages row simply does not appear, so the result
                    // can hold fewer entries than countriesCodes.
                    if (resultCursor.getCount() > 0) {
                        information = new ArrayList<DownloadResource>();
                        DownloadResource currentMap;
                        resultCursor.moveToFirst();
                        while (!resultCursor.isAfterLast()) {
                            // construct an object from the object's class
                            currentMap = new DownloadResource((byte) 0);
                            currentMap.setCode(resultCursor.getString(0));
                            currentMap.setNames(resultCursor.getString(1));
                            currentMap.setType(resultCursor.getString(2));
                            information.add(currentMap);
                            resultCursor.moveToNext();
                        }
                    }
                } finally {
                    resultCursor.close();
                }
            }
        } else {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return information;
    }

    /**
     * Method to obtain all children for a selected parent.
     *
     * @param parentCode the parent map code
     * @return the children maps or null if none was found
     */
    public List<DownloadResource> getChildrenMapsForAnItem(final String parentCode) {
        // This select list has no bounding-box columns, so Type sits at index 10 here instead of
        // 14 as in getAvailableMapsForACertainType; the getters below follow this query's own
        // order.
        String query = new StringBuilder().append("SELECT mw.").append("Code")
                .append(", mw.")
                .append("ParentCode")
                .append(", mp.")
                .append("Name")
                .append(", mp.")
                .append("Path")
                .append(", mp.")
                .append("ZipPath")
                .append(", mp.")
                .append("TexturesBigFilePath")
                .append(", mp.")
                .append("TexturesBigFileSize")
                .append(", mp.")
                .append("Size")
                .append(", mp.")
                .append("SkmSize")
                .append(", mp.")
                .append("UnzipSize")
                .append(", mp.")
                .append("Type")
                .append(", mp.")
                .append("State")
                .append(", mp.")
                .append("PurchasePushActionTime")
                .append(", mp.")
                .append("PurchasePushUsageCounter")
                .append(", mp.")
                .append("DownloadedBytes")
                .append(", mp.")
                .append("Cleared")
                .append(", mp.")
                .append("BigFlag")
                .append(", mp.")
                .append("Price")
                .append(", mp.")
                .append("DownloadPath")
                .append(" FROM ")
                .append("MapWorld").append(" mw INNER JOIN ")
                .append("MapPackages").append(" mp ON mw.")
                .append("Code").append(" = mp.")
                .append("Code")
                .append(" WHERE mw.").append("ParentCode")
                .append("=?").toString();

        Cursor resultCursor = null;
        List<DownloadResource> information = null;
        try {
            // Children are the MapWorld rows whose ParentCode equals parentCode, joined to their
            // MapPackages details; parentCode is bound unchanged, without the upper-casing done in
            // getParentNameForChildCode.
            resultCursor = dao.getDatabase().rawQuery(query, new String[]{parentCode});
            // No matching child gives null rather than an empty list.
            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new ArrayList<DownloadResource>();
                DownloadResource currentMap;
                try {
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        currentMap.setParentCode(resultCursor.getString(1));
                        currentMap.setNames(resultCursor.getString(2));
                        currentMap.setPath(resultCursor.getString(3));
                        currentMap.setZipPath(resultCursor.getString(4));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(5));
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(6));
                        currentMap.setSize(resultCursor.getInt(7));
                        currentMap.setSkmSize(resultCursor.getInt(8));
                        currentMap.setUnzippedSize(resultCursor.getInt(9));
                        currentMap.setType(resultCursor.getString(10));
                        currentMap.setState((byte) resultCursor.getInt(11));
                        currentMap.setPurchasePushActionTime(resultCursor.getLong(12));
                        currentMap.setPurchasePushUsageCounter(resultCursor.getInt(13));
                        currentMap.setNoDownloadedBytes(resultCursor.getInt(14));
                        // The cleared flag is true only when the stored value is 1, the encoding
                        // written by insertMaps and updateMapClearStatus.
                        currentMap.setClearedFromStatusList(resultCursor.getInt(15) == 1);
                        currentMap.setBigID(resultCursor.getInt(16));
                        currentMap.setPrice(resultCursor.getString(17));
                        currentMap.setDownloadPath(resultCursor.getString(18));
                        information.add(currentMap);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            // Recovery follows the same pattern as the other readers: rebuild on a missing column,
            // then repeat the query with the same parent code; any other SQLite error gives null.
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database: getChildrenMapsForAnItem method ; message = "
                                + ex.getMessage(), 0);

                forceDatabaseAndSoundsUpdate();
                information = getChildrenMapsForAnItem(parentCode);
            } else {
                information = null;
            }
        }
        return information;
    }

    /**
     * Method to obtain all the available continents.
     *
     * @return the continents or null if none was found
     */
    public List<Continent> getContinents() {
        // add the code, price, the total size in MB of all maps that have the continent as parent,
        // the names and the state
        String query = new StringBuilder()
                .append("SELECT t3.").append("Code").append(", t3.").append(
                "Price").append(", (SELECT TOTAL(t1.")
                .append("Size")
                .append("/1024.0/1024.0)").append(" FROM ").append("MapPackages")
                .append(" t1 INNER JOIN ").append("MapWorld").append(
                " t2 ON t1.").append("Code").append(
                "=t2.").append("Code").append(" WHERE t2.")
                .append("ParentCode").append("=t3.")
                .append("Code")
                .append(" GROUP BY t2.").append("ParentCode")
                .append(") AS TotalSize, t3.").append("Name")
                .append(", t3.")
                .append("State")
                .append(" FROM ").append("MapPackages").append(" t3 WHERE t3.")
                .append("Type").append(" = ?").toString();

        // For each continent row t3, the correlated subquery adds up the sizes of the maps whose
        // MapWorld parent is that continent and converts bytes to megabytes: children of 1048576
        // and 524288 bytes give 1.0 + 0.5 = 1.5. A continent with no children produces no group,
        // so its TotalSize is NULL.
        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{"continent"});
        List<Continent> continents = null;
        Continent currentContinent;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            continents = new ArrayList<Continent>();
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // The Continent is built with an empty string and then filled from the row,
                    // whose columns are code, price, TotalSize, names and state in that order.
                    currentContinent = new Continent("");
                    currentContinent.setCode(resultCursor.getString(0));
                    currentContinent.setPrice(resultCursor.getString(1));
                    // TotalSize is read as a float, so the megabyte total keeps only about seven
                    // significant digits.
                    currentContinent.setSize(resultCursor.getFloat(2));
                    currentContinent.setNames(resultCursor.getString(3));
                    currentContinent.setState(resultCursor.getInt(4));
                    continents.add(currentContinent);
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else if (resultCursor != null) {
            // A cursor with no rows is closed and null is returned, the same as when no cursor
            // comes back.
            resultCursor.close();
            continents = null;
        }
        return continents;
    }

    /**
     * Method to obtain all the US states from the database.
     *
     * @return the names of the states or null if none was found
     */
    public String[] getUnitedStatesNames() {
        // Every MapPackages row of type state is read, without a join to MapWorld or USRegions.
        String query = new StringBuilder().append("SELECT ").append("Name")
                .append(" FROM ").append("MapPackages").append(" WHERE ")
                .append("Type").append("=?").toString();

        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{"state"});
        String[] information = null;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            // The array is sized from the row count, and each row fills exactly one slot, so no
            // slot stays null.
            information = new String[resultCursor.getCount()];
            try {
                int currentPosition = 0;
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // A throwaway DownloadResource parses the stored language=value string, and
                    // its getName supplies the one name kept per state.
                    DownloadResource currentMap = new DownloadResource((byte) 0);
                    // set the map names
                    currentMap.setNames(resultCursor.getString(0));
                    // add the current state to the states list
                    information[currentPosition++] = currentMap.getName();
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else {
            if (resultCursor != null) {
                resultCursor.close();
            }
            information = null;
        }
        return information;
    }

    /**
     * Method to update a map state into the database.
     *
     * @param dr {@link DownloadResource}
     */
    public void updateMapState(final DownloadResource dr) {
        // State and DownloadOrder are always written. State 0 also clears DownloadPath and zeroes
        // DownloadedBytes, so the map no longer keeps a partial download record.
        ContentValues values = new ContentValues();
        values.put("State", dr.getState());
        values.put("DownloadOrder", dr.getDownloadOrder());
        if (dr.getState() == 0) {
            values.put("DownloadPath", "");
            values.put("DownloadedBytes", 0);
        } else {
            // Any other state stores the resource's downloaded byte count cast to int, so counts
            // above Integer.MAX_VALUE are stored wrapped.
            values.put("DownloadedBytes",
                    (int) dr.getNoDownloadedBytes());
        }
        try {
            // The update matches on Code; an unknown code updates no row and nothing reports it.
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values,
                    "Code=?",
                    new String[]{dr.getCode()});
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            // A failed update is logged, and the finally ends the unmarked transaction, which
            // rolls the change back.
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to update the map push usage counter.
     *
     * @param code           the country code
     * @param pushUsageValue the new push usage value
     */
    public void updateMapPurchasePushValues(final String code, final int pushUsageValue) {
        // Only the usage counter changes; PurchasePushActionTime keeps its stored value. The
        // three-argument overload writes both fields.
        ContentValues values = new ContentValues();
        values.put("PurchasePushUsageCounter", pushUsageValue);
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values,
                    "Code=?",
                    new String[]{code});
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            // Failures are logged under the same text as the other single-row updates, and the
            // change is rolled back in the finally.
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to update the map push action time and usage counter.
     *
     * @param code            the country code
     * @param pushActionValue the new push action value
     * @param pushUsageValue  the new push usage value
     */
    public void updateMapPurchasePushValues(final String code, final long pushActionValue,
                                            final int pushUsageValue) {
        // Both push fields are set by one UPDATE inside one transaction, so they change together
        // or not at all.
        ContentValues values = new ContentValues();
        values.put("PurchasePushActionTime", pushActionValue);
        values.put("PurchasePushUsageCounter", pushUsageValue);
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values,
                    "Code=?",
                    new String[]{code});
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to update a map download path into the database.
     *
     * @param code         the country code
     * @param downloadPath the new path
     */
    public void updateMapDownloadPath(final String code, final String downloadPath) {
        // The path is stored as given; ContentValues accepts null, which would write SQL NULL into
        // DownloadPath instead of the empty string insertMaps uses.
        ContentValues values = new ContentValues();
        values.put("DownloadPath", downloadPath);
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values,
                    "Code=?",
                    new String[]{code});
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to update a map clear status.
     *
     * @param code                 the country code
     * @param clearedFromStatusBar the new clear status
     */
    public void updateMapClearStatus(final String code, final boolean clearedFromStatusBar) {
        // The boolean becomes 1 or 0, the same encoding insertMaps uses and the readers compare
        // against 1.
        ContentValues values = new ContentValues();
        if (clearedFromStatusBar) {
            values.put("Cleared", 1);
        } else {
            values.put("Cleared", 0);
        }
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values,
                    "Code=?",
                    new String[]{code});
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to obtain all the purchased data.
     *
     * @param isPurchaseScreen if true, all maps whose state is not 5 are returned; otherwise only the maps with
     *                         the states 4, 1, 2, 6, 7 or 3
     * @param mapType          can be null; if not null and isPurchaseScreen is true, only maps of this type are
     *                         returned
     * @return all the purchased data from the database
     */
    public List<DownloadResource> getAllPurchasedMaps(final boolean isPurchaseScreen, final String mapType) {
        // Both branches select the same 23 columns in the same order, so one reading loop serves
        // both. Here index 21 is DownloadOrder rather than Price, and Price is not read at all.
        String query;
        String[] selectionArgs;
        if (isPurchaseScreen) {
            query = new StringBuilder()
                    .append("SELECT mw.")
                    .append("Code")
                    .append(", mw.")
                    .append("ParentCode")
                    .append(", mp.")
                    .append("Name")
                    .append(", mp.")
                    .append("Path")
                    .append(", mp.")
                    .append("ZipPath")
                    .append(", mp.")
                    .append("TexturesBigFilePath")
                    .append(", mp.")
                    .append("TexturesBigFileSize")
                    .append(", mp.")
                    .append("Size")
                    .append(", mp.")
                    .append("SkmSize")
                    .append(", mp.")
                    .append("UnzipSize")
                    .append(", mp.")
                    .append("LatMax")
                    .append(", mp.")
                    .append("LatMin")
                    .append(", mp.")
                    .append("LongMax")
                    .append(", mp.")
                    .append("LongMin")
                    .append(", mp.")
                    .append("Type")
                    .append(", mp.")
                    .append("State")
                    .append(", mp.")
                    .append("PurchasePushActionTime")
                    .append(", mp.")
                    .append("PurchasePushUsageCounter")
                    .append(", mp.")
                    .append("DownloadedBytes")
                    .append(", mp.")
                    .append("Cleared")
                    .append(", mp.")
                    .append("BigFlag")
                    .append(", mp.")
                    .append("DownloadOrder")
                    .append(", mp.")
                    .append("DownloadPath")
                    .append(" FROM ")
                    .append("MapWorld")
                    .append(" mw INNER JOIN ")
                    .append("MapPackages")
                    .append(" mp ON mw.")
                    .append("Code")
                    .append(" = mp.")
                    .append("Code")
                    .append(" WHERE mp.").append("State")
                    .append("!=?").toString();
            // The added test is ANDed with the single State comparison, giving WHERE mp.State!=?
            // and mp.Type=? with the arguments {"5", mapType}. Without a type only the State test
            // is bound.
            if (mapType != null) {
                query += new StringBuilder().append(" and mp.").append("Type")
                        .append("=?").toString();
                selectionArgs = new String[] {
                        Integer.valueOf(5).toString(), mapType};
            } else {
                selectionArgs = new String[] { Integer.valueOf(5).toString() };
            }
        } else {
            // The six State=? tests joined by or are bound to the six values below one for one, in
            // the order 4, 1, 2, 6, 7, 3.
            query = new StringBuilder()
                    .append("SELECT mw.")
                    .append("Code")
                    .append(", mw.")
                    .append("ParentCode")
                    .append(", mp.")
                    .append("Name")
                    .append(", mp.")
                    .append("Path")
                    .append(", mp.")
                    .append("ZipPath")
                    .append(", mp.")
                    .append("TexturesBigFilePath")
                    .append(", mp.")
                    .append("TexturesBigFileSize")
                    .append(", mp.")
                    .append("Size")
                    .append(", mp.")
                    .append("SkmSize")
                    .append(", mp.")
                    .append("UnzipSize")
                    .append(", mp.")
                    .append("LatMax")
                    .append(", mp.")
                    .append("LatMin")
                    .append(", mp.")
                    .append("LongMax")
                    .append(", mp.")
                    .append("LongMin")
                    .append(", mp.")
                    .append("Type")
                    .append(", mp.")
                    .append("State")
                    .append(", mp.")
                    .append("PurchasePushActionTime")
                    .append(", mp.")
                    .append("PurchasePushUsageCounter")
                    .append(", mp.")
                    .append("DownloadedBytes")
                    .append(", mp.")
                    .append("Cleared")
                    .append(", mp.")
                    .append("BigFlag")
                    .append(", mp.")
                    .append("DownloadOrder")
                    .append(", mp.")
                    .append("DownloadPath")
                    .append(" FROM ")
                    .append("MapWorld")
                    .append(" mw INNER JOIN ")
                    .append("MapPackages")
                    .append(" mp ON mw.")
                    .append("Code")
                    .append(" = mp.")
                    .append("Code")
                    .append(" WHERE mp.").append("State")
                    .append("=? or mp.").append("State")
                    .append("=? or mp.")
                    .append("State").append("=? or mp.")
                    .append("State").append("=? or mp.")
                    .append("State").append("=? or mp.")
                    .append("State").append("=?").toString();
            selectionArgs = new String[] {
                    Integer.valueOf(4).toString(), Integer.valueOf(1).toString(),
                    Integer.valueOf(2).toString(), Integer.valueOf(6).toString(),
                    Integer.valueOf(7).toString(), Integer.valueOf(3).toString() };
        }

        Cursor resultCursor = null;
        List<DownloadResource> information = null;
        try {
            // Both branches reach this call with a query and an argument array whose lengths
            // match.
            resultCursor = dao.getDatabase().rawQuery(query, selectionArgs);
            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new ArrayList<DownloadResource>();
                try {
                    DownloadResource currentMap;
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        currentMap.setParentCode(resultCursor.getString(1));
                        currentMap.setNames(resultCursor.getString(2));
                        currentMap.setPath(resultCursor.getString(3));
                        currentMap.setZipPath(resultCursor.getString(4));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(5));
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(6));
                        currentMap.setSize(resultCursor.getInt(7));
                        currentMap.setSkmSize(resultCursor.getInt(8));
                        currentMap.setUnzippedSize(resultCursor.getInt(9));
                        currentMap.setBbLatMax(resultCursor.getDouble(10));
                        currentMap.setBbLatMin(resultCursor.getDouble(11));
                        currentMap.setBbLongMax(resultCursor.getDouble(12));
                        currentMap.setBbLongMin(resultCursor.getDouble(13));
                        currentMap.setType(resultCursor.getString(14));
                        currentMap.setState((byte) resultCursor.getInt(15));
                        currentMap.setPurchasePushActionTime(resultCursor.getLong(16));
                        currentMap.setPurchasePushUsageCounter(resultCursor.getInt(17));
                        currentMap.setNoDownloadedBytes(resultCursor.getInt(18));
                        currentMap.setClearedFromStatusList(resultCursor.getInt(19) == 1 ? true : false);
                        currentMap.setBigID(resultCursor.getInt(20));
                        // Index 21 holds DownloadOrder in this query, and DownloadPath moves to
                        // index 22.
                        currentMap.setDownloadOrder(resultCursor.getInt(21));
                        currentMap.setDownloadPath(resultCursor.getString(22));
                        information.add(currentMap);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            // On a missing column the rebuild runs and the query repeats with the same
            // isPurchaseScreen and mapType; other SQLite errors give null.
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database: getAllPurchasedMaps method ; message = "
                                + ex.getMessage(), 0);
                forceDatabaseAndSoundsUpdate();
                information = getAllPurchasedMaps(isPurchaseScreen, mapType);
            } else {
                information = null;
            }
        }
        return information;

    }

    /**
     * Method to obtain all the purchased maps codes and their types.
     *
     * @return all the purchased data (code and type) from the database
     */
    public HashMap<String, String> getAllPurchasedMapsCodesAndTypes() {
        // Each joined map whose State is not 5 becomes one code-to-type entry. Code is UNIQUE in
        // both tables, so the join yields at most one row per code and no entry overwrites
        // another.
        String query = new StringBuilder()
                .append("SELECT mw.")
                .append("Code")
                .append(", mp.")
                .append("Type")
                .append(" FROM ")
                .append("MapWorld")
                .append(" mw INNER JOIN ")
                .append("MapPackages")
                .append(" mp ON mw.")
                .append("Code")
                .append(" = mp.")
                .append("Code")
                .append(" WHERE mp.").append("State")
                .append("!=?").toString();
        // The state 5 is bound as the text "5" and compared with the INTEGER State column through
        // its numeric affinity.
        String[] selectionArgs = new String[]{Integer.valueOf(5).toString()};

        Cursor resultCursor = null;
        HashMap<String, String> information = null;
        try {
            resultCursor = dao.getDatabase().rawQuery(query, selectionArgs);
            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new HashMap<String, String>();
                try {
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // Keys are MapWorld codes and values are MapPackages types; a NULL type is
                        // stored as a null value.
                        information.put(resultCursor.getString(0), resultCursor.getString(1));
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database: getAllPurchasedMaps method ; message = "
                                + ex.getMessage(), 0);

                forceDatabaseAndSoundsUpdate();

                // After the rebuild the lookup is repeated, and an empty result gives null rather
                // than an empty map.
                information = getAllPurchasedMapsCodesAndTypes();
            } else {
                information = null;
            }
        }
        return information;
    }

    /**
     * Method to obtain the code and download path for purchased and downloaded maps.
     *
     * @param isPurchaseScreen if true, all maps whose state is not 5 are returned; otherwise only the maps with
     *                         the states 4, 2, 6, 7 or 3
     *
     * @return the codes and download paths or null if none was found
     */
    public List<DownloadResource> getCodeAndDownloadPathForSomeMaps(final boolean isPurchaseScreen) {
        // Only the code and DownloadPath are selected, so the returned DownloadResource objects
        // carry nothing else.
        String query;
        String[] selectionArgs;
        if (isPurchaseScreen) {
            query = new StringBuilder()
                    .append("SELECT mw.")
                    .append("Code")
                    .append(", mp.")
                    .append("DownloadPath")
                    .append(" FROM ")
                    .append("MapWorld")
                    .append(" mw INNER JOIN ")
                    .append("MapPackages")
                    .append(" mp ON mw.")
                    .append("Code")
                    .append(" = mp.")
                    .append("Code")
                    .append(" WHERE mp.").append("State")
                    .append("!=?").toString();
            selectionArgs = new String[]{Integer.valueOf(5).toString()};
        } else {
            query = new StringBuilder()
                    .append("SELECT mw.")
                    .append("Code")
                    .append(", mp.")
                    .append("DownloadPath")
                    .append(" FROM ")
                    .append("MapWorld")
                    .append(" mw INNER JOIN ")
                    .append("MapPackages")
                    .append(" mp ON mw.")
                    .append("Code")
                    .append(" = mp.")
                    .append("Code")
                    .append(" WHERE mp.").append("State")
                    .append("=? or mp.").append("State")
                    .append("=? or mp.").append("State")
                    .append("=? or mp.").append("State")
                    .append("=? or mp.").append("State")
                    .append("=? or mp.").append("State")
                    .append("=?").toString();
            // The argument array is passed to rawQuery unchanged, one value per position in the
            // order 4, 2, 6, 7, 3.
            selectionArgs = new String[]{Integer.valueOf(4).toString(),
                    Integer.valueOf(2).toString(),
                    Integer.valueOf(6).toString(),
                    Integer.valueOf(7).toString(),
                    Integer.valueOf(3).toString()};
        }

        // There is no try and catch here: an SQLiteException, a missing column included, reaches
        // the caller without the rebuild the other readers perform.
        Cursor resultCursor = dao.getDatabase().rawQuery(query, selectionArgs);

        List<DownloadResource> information = null;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            information = new ArrayList<DownloadResource>();
            try {
                DownloadResource currentMap;
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // construct an object from the object's class
                    currentMap = new DownloadResource((byte) 0);
                    currentMap.setCode(resultCursor.getString(0));
                    currentMap.setDownloadPath(resultCursor.getString(1));
                    information.add(currentMap);
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else {
            if (resultCursor != null) {
                resultCursor.close();
            }
            information = null;
        }
        return information;

    }

    /**
     * Method that returns all the codes of the maps memorized in the database that have a certain state.
     *
     * @param state map states
     * @return list with all codes
     */
    public List<String> getCodesForMapsWithACertainState(final byte state) {
        // Unlike most readers in this class, this one returns an empty list rather than null when
        // nothing matches or the query fails.
        String query = new StringBuilder()
                .append("SELECT ")
                .append("Code")
                .append(" FROM ")
                .append("MapPackages")
                .append(" WHERE ")
                .append("State")
                .append("=?").toString();

        // Integer.valueOf widens the byte first, so a negative state is bound as its negative
        // decimal text.
        String[] selectionArgs = new String[]{Integer.valueOf(state).toString()};
        Cursor resultCursor = null;
        // The list is created before the query, so a failure midway returns the codes read up to
        // that point.
        List<String> mapCodes = new ArrayList<String>();
        try {
            resultCursor = dao.getDatabase().rawQuery(query, selectionArgs);
            if (resultCursor != null && resultCursor.getCount() > 0) {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    mapCodes.add(resultCursor.getString(0));
                    resultCursor.moveToNext();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
            }
        } catch (SQLException ex) {
            // An SQLException is logged, and whatever codes were already added are returned.
            Logging.writeLog("MapDAO",
                    "Exception:getCodesForMapsWithACertainState method ; message = " + ex.getMessage(),
                    0);
        } finally {
            // The finally closes the cursor whichever branch ran, including after the rows were
            // read in the try.
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return mapCodes;
    }

    /**
     * Method to obtain all the installed countries.
     *
     * @return the installed maps or null if none was found
     */
    public List<DownloadResource> getAllInstalledMaps() {
        // Installed maps are those with State 3. The select puts mw.ParentCode last, at index 19,
        // after the MapPackages columns, and reads no DownloadedBytes, Cleared or Price.
        String query = new StringBuilder()
                .append("SELECT mp.")
                .append("Code")
                .append(", mp.")
                .append("Name")
                .append(", mp.")
                .append("Size")
                .append(", mp.")
                .append("SkmSize")
                .append(", mp.")
                .append("UnzipSize")
                .append(", mp.")
                .append("Path")
                .append(", mp.")
                .append("ZipPath")
                .append(", mp.")
                .append("TexturesBigFilePath")
                .append(", mp.")
                .append("TexturesBigFileSize")
                .append(", mp.")
                .append("LatMax")
                .append(", mp.")
                .append("LatMin")
                .append(", mp.")
                .append("LongMax")
                .append(", mp.")
                .append("LongMin")
                .append(", mp.")
                .append("Type")
                .append(", mp.")
                .append("State")
                .append(", mp.")
                .append("PurchasePushActionTime")
                .append(", mp.")
                .append("PurchasePushUsageCounter")
                .append(", mp.")
                .append("BigFlag")
                .append(", mp.")
                .append("DownloadPath").append(", mw.")
                .append("ParentCode")
                .append(" FROM ")
                .append("MapPackages")
                .append(" mp INNER JOIN ")
                .append("MapWorld")
                .append(" mw ON mp.")
                .append("Code")
                .append(" = mw.")
                .append("Code")
                .append(" WHERE mp.")
                .append("State").append("=?").toString();

        Cursor resultCursor = null;
        List<DownloadResource> information = null;
        try {
            resultCursor = dao.getDatabase()
                    .rawQuery(query, new String[]{Integer.valueOf(3).toString()});
            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new ArrayList<DownloadResource>();
                try {
                    DownloadResource currentMap;
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        currentMap.setNames(resultCursor.getString(1));
                        // Sizes are read with getLong here, unlike the getInt used by the readers
                        // above, so stored values outside the int range come back whole.
                        currentMap.setSize(resultCursor.getLong(2));
                        currentMap.setSkmSize(resultCursor.getLong(3));
                        currentMap.setUnzippedSize(resultCursor.getLong(4));
                        currentMap.setPath(resultCursor.getString(5));
                        currentMap.setZipPath(resultCursor.getString(6));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(7));
                        // TexturesBigFileSize is still read with getInt, matching the int cast it
                        // gets on insert.
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(8));
                        currentMap.setBbLatMax(resultCursor.getDouble(9));
                        currentMap.setBbLatMin(resultCursor.getDouble(10));
                        currentMap.setBbLongMax(resultCursor.getDouble(11));
                        currentMap.setBbLongMin(resultCursor.getDouble(12));
                        currentMap.setType(resultCursor.getString(13));
                        currentMap.setState((byte) resultCursor.getInt(14));
                        currentMap.setPurchasePushActionTime(resultCursor.getLong(15));
                        currentMap.setPurchasePushUsageCounter(resultCursor.getInt(16));
                        currentMap.setBigID(resultCursor.getInt(17));
                        currentMap.setDownloadPath(resultCursor.getString(18));
                        // The parent code comes from the MapWorld side of the join, the last
                        // column of the select list.
                        currentMap.setParentCode(resultCursor.getString(19));
                        information.add(currentMap);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database:getAllInstalledMaps method ; message = "
                                + ex.getMessage(), 0);

                forceDatabaseAndSoundsUpdate();
                information = getAllInstalledMaps();
            } else {
                information = null;
            }
        }
        return information;
    }

    /**
     * Method to obtain the code, state and download path of the maps whose state is neither 5 nor 0.
     *
     * @return the maps data or null if none was found
     */
    public List<DownloadResource> getDataForTheQueuedMaps() {
        // Selects every map whose State is neither 5 nor 0, of any type, from MapPackages alone
        // without the MapWorld join.
        String query = new StringBuilder().append("SELECT ").append("Code")
                .append(", ")
                .append("State")
                .append(", ")
                .append("DownloadPath")
                .append(" FROM ")
                .append("MapPackages")
                .append(" WHERE ")
                .append("State")
                .append("!=? AND ")
                .append("State").append("!=?").toString();

        // The two states are bound as the texts "5" and "0" in the order of the two placeholders.
        Cursor resultCursor = dao.getDatabase()
                .rawQuery(query, new String[]{Integer.valueOf(5).toString(),
                        Integer.valueOf(0).toString()});
        List<DownloadResource> information = null;
        // No matching row gives null rather than an empty list.
        if (resultCursor.getCount() > 0) {
            information = new ArrayList<DownloadResource>();
            try {
                DownloadResource currentMap;
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // construct an object from the object's class
                    currentMap = new DownloadResource((byte) 0);
                    currentMap.setCode(resultCursor.getString(0));
                    currentMap.setState((byte) resultCursor.getInt(1));
                    currentMap.setDownloadPath(resultCursor.getString(2));
                    information.add(currentMap);
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else {
            resultCursor.close();
            information = null;
        }
        return information;
    }

    /**
     * Method to obtain the map associated to a certain code.
     *
     * @param code the map code
     * @return the map or null if it was not found
     */
    public DownloadResource getMapByCode(final String code) {
        // One MapPackages row is selected by exact Code, without the MapWorld join, so ParentCode
        // stays unset and no bounding box or downloaded byte count is read.
        String query = new StringBuilder()
                .append("SELECT ")
                .append("Code")
                .append(", ")
                .append("Name")
                .append(", ")
                .append("Size")
                .append(", ")
                .append("SkmSize")
                .append(", ")
                .append("UnzipSize")
                .append(", ")
                .append("Path")
                .append(", ")
                .append("ZipPath")
                .append(", ")
                .append("TexturesBigFilePath")
                .append(", ")
                .append("TexturesBigFileSize")
                .append(", ")
                .append("Type")
                .append(", ")
                .append("State")
                .append(", ")
                .append("PurchasePushActionTime")
                .append(", ")
                .append("PurchasePushUsageCounter")
                .append(", ").append("BigFlag")
                .append(", ").append("Price")
                .append(", ").append("DownloadPath")
                .append(" FROM ")
                .append("MapPackages")
                .append(" WHERE ")
                .append("Code")
                .append("=?").toString();

        Cursor resultCursor = null;
        DownloadResource currentMap = null;
        try {
            // The code is bound unchanged, so the caller must pass it in the case it was stored
            // in.
            resultCursor = dao.getDatabase().rawQuery(query, new String[]{code});
            if (resultCursor != null && resultCursor.getCount() > 0) {
                try {
                    long currentSize = 0;
                    // unitedStatesMap records whether the row is the US map, whose stored Size is
                    // replaced by the total of all state rows.
                    boolean unitedStatesMap = false;
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        // United States exception: its size is the sum of the states sizes
                        if (!resultCursor.getString(0).equals("US")) {
                            // For any other code the stored Size is kept. For US, currentSize
                            // stays 0, the setSize call below is skipped, and the size is filled
                            // in after the loop.
                            currentSize = resultCursor.getLong(2);
                        } else {
                            unitedStatesMap = true;
                        }
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        currentMap.setNames(resultCursor.getString(1));
                        if (!unitedStatesMap) {
                            currentMap.setSize(currentSize);
                        }
                        currentMap.setSkmSize(resultCursor.getLong(3));
                        currentMap.setUnzippedSize(resultCursor.getLong(4));
                        currentMap.setPath(resultCursor.getString(5));
                        currentMap.setZipPath(resultCursor.getString(6));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(7));
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(8));
                        currentMap.setType(resultCursor.getString(9));
                        currentMap.setState((byte) resultCursor.getInt(10));
                        currentMap.setPurchasePushActionTime(resultCursor.getLong(11));
                        currentMap.setPurchasePushUsageCounter(resultCursor.getInt(12));
                        currentMap.setBigID(resultCursor.getInt(13));
                        currentMap.setPrice(resultCursor.getString(14));
                        currentMap.setDownloadPath(resultCursor.getString(15));
                        resultCursor.moveToNext();
                    }
                    // getUnitedStatesSize runs its own query while this cursor is still open and
                    // adds up Size over every row of type state: states of 100, 250 and 50 bytes
                    // give 400.
                    if (unitedStatesMap) {
                        currentMap.setSize(getUnitedStatesSize());
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                currentMap = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database:getMapByCode method ; message = "
                                + ex.getMessage(), 0);

                forceDatabaseAndSoundsUpdate();
                // On a missing column the rebuild runs and the same code is looked up again; any
                // other SQLite error gives null.
                currentMap = getMapByCode(code);
            } else {
                currentMap = null;
            }
        }
        return currentMap;
    }

    /**
     * Method to obtain the map name associated to a certain code.
     *
     * @param code the map code
     * @return the map name or null if it was not found
     */
    public String getMapNameByCode(final String code) {
        // Code is UNIQUE in MapPackages, so at most one row comes back; its stored language=value
        // string is parsed, and getName picks the name returned.
        String query = new StringBuilder().append("SELECT ").append("Name")
                .append(" FROM ")
                .append("MapPackages")
                .append(" WHERE ")
                .append("Code").append("=?").toString();

        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{code});
        String information = null;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            DownloadResource currentMap = null;
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // construct an object from the object's class
                    currentMap = new DownloadResource((byte) 0);
                    currentMap.setNames(resultCursor.getString(0));
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
            // currentMap is assigned on the first row, so it is non-null whenever this line runs
            // after a positive row count.
            information = currentMap.getName();
        } else {
            if (resultCursor != null) {
                resultCursor.close();
            }
            information = null;
        }
        return information;
    }

    /**
     * Checks if the map with the given code has any children with a certain state.
     *
     * @param parentCode the parent map code
     * @param mapState   map download state
     * @return true if at least one such child exists
     */
    public boolean hasCurrentMapAnyChildrenOfACertainState(final String parentCode, final int mapState) {
        // Only the row count matters: any row means at least one MapWorld child of parentCode has
        // the given state in MapPackages.
        String query = new StringBuilder()
                .append("SELECT mp.")
                .append("Code")
                .append(" FROM ")
                .append("MapPackages")
                .append(" mp INNER JOIN ")
                .append("MapWorld")
                .append(" mw ON mp.")
                .append("Code")
                .append(" = mw.")
                .append("Code")
                .append(" WHERE mw.")
                .append("ParentCode")
                .append("=? AND mp.")
                .append("State")
                .append("=?").toString();
        Cursor resultCursor = dao
                .getDatabase()
                .rawQuery(query,
                        new String[]{parentCode, Integer.valueOf(mapState).toString()});
        // information starts as true and is cleared only when the cursor is missing or holds no
        // row.
        boolean information = true;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            resultCursor.close();
        } else if (resultCursor != null) {
            resultCursor.close();
            information = false;
        } else {
            information = false;
        }
        return information;
    }

    /**
     * Method to update a map property for multiple maps into the database.
     *
     * @param codes    {@link java.util.List} the list of codes that will be updated with the same values
     * @param property map property to be updated
     * @param value    the new property value
     */
    public void updateStatesForMultipleMaps(final List<String> codes, final String property, final int value) {
        // divide the list of codes in sub-lists, if the list size is bigger than 998
        if (codes.size() > 998) {
            // subListsAddition is the number of full 998-code chunks, and the loop runs once more
            // for the remainder. With 2500 codes it is 2, and the chunks are 0 to 998, 998 to 1996
            // and 1996 to 2500. With exactly 1996 codes the last chunk is empty, and the helper
            // then skips its update.
            int subListsAddition = codes.size() / 998;
            // Chunks of 998 keep each IN list below SQLite's default limit of 999 bound parameters
            // in one statement.
            for (int i = 0; i <= subListsAddition; i++) {
                int fromIndex = i * 998;
                int toIndex;
                if (i == subListsAddition) {
                    toIndex = codes.size();
                } else {
                    toIndex = (i + 1) * 998;
                }
                // subList is a view over codes, so codes must not change while the chunks are
                // being updated. Each chunk commits in its own transaction, so a failing chunk
                // does not undo the earlier ones.
                List<String> subCodesList = codes.subList(fromIndex, toIndex);
                updateStatesForAMaximumNumberOfMaps(subCodesList, property, value);
            }
        } else {
            // if the size is less than or equal with 998, call the method
            updateStatesForAMaximumNumberOfMaps(codes, property, value);
        }
    }

    /**
     * Method to update a map property for a maximum number of maps into the database.
     *
     * @param codes    {@link java.util.List} the list of codes which will be updated
     * @param property map property to be updated
     * @param value    the new property value
     */
    private void updateStatesForAMaximumNumberOfMaps(final List<String> codes, final String property,
                                                     final int value) {
        // Only the five listed property names produce a value. Any other name leaves values empty,
        // and SQLiteDatabase.update then throws IllegalArgumentException, which the SQLException
        // catch does not handle, so it reaches the caller after the finally ends the transaction.
        ContentValues values = new ContentValues();
        if (property.equals("State")) {
            values.put("State", value);
        } else if (property.equals("Cleared")) {
            values.put("Cleared", value);
        } else if (property.equals("Price")) {
            // For Price the int is stored through the column's TEXT affinity, so 5 is kept as the
            // text "5".
            values.put("Price", value);
        } else if (property.equals("DownloadOrder")) {
            values.put("DownloadOrder", value);
        } else if (property.equals("DownloadedBytes")) {
            values.put("DownloadedBytes", value);
        }
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            StringBuilder condition = new StringBuilder();
            condition.append("Code");
            condition.append(" IN (");
            // One "?," is appended per code and the trailing comma removed: three codes give Code
            // IN (?,?,?).
            for (int i = 0; i < codes.size(); i++) {
                condition.append("?,");
            }
            // With no codes no UPDATE runs and the transaction ends unmarked, which changes
            // nothing.
            if (codes.size() > 0) {
                condition.deleteCharAt(condition.length() - 1);
                condition.append(")");
                // The codes are bound in list order, one per placeholder.
                dao.getDatabase().update("MapPackages", values,
                        condition.toString(), codes.toArray(new String[codes.size()]));
                dao.getDatabase().setTransactionSuccessful();
            }
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to update a map property for multiple maps into the database.
     *
     * @param codes    {@link java.util.List} the list of codes which will be updated with the same values
     * @param property map property to be updated
     * @param value    the new property value
     */
    public void updateStatesForMultipleMaps(final List<String> codes, final String property, final String value) {
        // divide the list of codes in sub-lists, if the list size is bigger than 998
        if (codes.size() > 998) {
            // The chunking is the same as in the int overload; the value's type selects the String
            // helper below.
            int subListsAddition = codes.size() / 998;
            for (int i = 0; i <= subListsAddition; i++) {
                int fromIndex = i * 998;
                int toIndex;
                if (i == subListsAddition) {
                    toIndex = codes.size();
                } else {
                    toIndex = (i + 1) * 998;
                }
                List<String> subCodesList = codes.subList(fromIndex, toIndex);
                // Each chunk is updated in its own transaction, as in the int overload.
                updateStatesForAMaximumNumberOfMaps(subCodesList, property, value);
            }
        } else {
            // if the size is less than or equal with 998, call the method
            updateStatesForAMaximumNumberOfMaps(codes, property, value);
        }
    }

    /**
     * Method to update a map property for a maximum number of maps into the database.
     *
     * @param codes    {@link java.util.List} the list of codes which will be updated
     * @param property map property to be updated
     * @param value    the new property value
     */
    private void updateStatesForAMaximumNumberOfMaps(final List<String> codes, final String property,
                                                     final String value) {
        // Only DownloadPath is handled for string values; any other property leaves values empty,
        // with the same IllegalArgumentException as in the int helper.
        ContentValues values = new ContentValues();
        if (property.equals("DownloadPath")) {
            values.put("DownloadPath", value);
        }
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            StringBuilder condition = new StringBuilder();
            condition.append("Code");
            condition.append(" IN (");
            for (int i = 0; i < codes.size(); i++) {
                condition.append("?,");
            }
            if (codes.size() > 0) {
                condition.deleteCharAt(condition.length() - 1);
                condition.append(")");
                dao.getDatabase().update("MapPackages", values,
                        condition.toString(), codes.toArray(new String[codes.size()]));
                dao.getDatabase().setTransactionSuccessful();
            }
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to save the maps bigFlag identifiers.
     *
     * @param mapsFlagsIdentifiers {@link java.util.Map}maps identifiers
     */
    public void updateMapsFlags(final Map<String, Integer> mapsFlagsIdentifiers) {
        // The flags go through a scratch table so that one correlated UPDATE can set BigFlag on
        // every row: create the table, insert each code with its flag, copy into MapPackages, then
        // drop the table, all inside one transaction.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL(createMapsFlagsIdentifiersTable);
            // InsertHelper builds its insert from the scratch table's columns, Code then BigFlag,
            // and reuses it for every entry.
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(dao.getDatabase(),
                    "MapFlagsIdentifiers");
            for (Map.Entry<String, Integer> currentEntry : mapsFlagsIdentifiers.entrySet()) {
                int insertIndex = 1;
                // prepareForInsert resets the helper's bindings for the next row; index 1 is Code
                // and index 2 is BigFlag.
                helper.prepareForInsert();
                helper.bind(insertIndex++, currentEntry.getKey());
                // A null flag value throws from intValue; the Exception catch logs it, and the
                // whole transaction rolls back.
                helper.bind(insertIndex, currentEntry.getValue().intValue());
                helper.execute();
            }
            // The helper is closed before the UPDATE reads the scratch table; if an insert throws
            // first, this close is skipped.
            helper.close();
            /* update value stored in a table with the value
             * from the mapPackages table if the codes are the same
             * */
            StringBuilder updateQuery = new StringBuilder()
                    .append("UPDATE ")
                    .append("MapPackages")
                    .append(" SET ")
                    .append("BigFlag")
                    .append("=(SELECT ")
                    .append("BigFlag")
                    .append(" FROM ")
                    .append("MapFlagsIdentifiers")
                    .append(" WHERE ")
                    .append("Code")
                    .append("=")
                    .append("MapPackages")
                    .append(".")
                    .append("Code")
                    .append(")");

            // Every MapPackages row is updated. Rows whose code is absent from the map receive
            // NULL, since the subquery then finds no row, so the flags written by insertMaps are
            // replaced for every code, matched or not.
            dao.getDatabase().execSQL(updateQuery.toString());
            // The scratch table is dropped inside the same transaction, so a failure at any step
            // also undoes its creation.
            dao.getDatabase().execSQL(removeMapsFlagsIdentifiersTableStatement);
            dao.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception, SQL or not, is logged here, and the finally rolls back the unmarked
            // transaction.
            Logging.writeLog("MapDAO", e.getMessage(), 2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to set a new state for all the maps whose state is 5.
     *
     * @param value the new state
     */
    public void updateMapStatesForTheWorld(final int value) {
        // Every MapPackages row with State 5 is set to value in one UPDATE; rows in other states
        // are left as they are.
        ContentValues values = new ContentValues();
        values.put("State", value);
        String whereClause = new StringBuilder().append("State")
                .append(" =? ")
                .toString();
        // The where argument is the text "5", matched against the INTEGER State column through its
        // numeric affinity.
        String[] condition = new String[]{Integer.valueOf(5).toString()};
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values, whereClause, condition);
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  SAVE MAP DATA " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method that searches a map with a certain code in a list.
     *
     * @param downloadMaps list from where the map will be obtained
     * @param currentCode  the map code
     * @return the map or null if it was not found
     */
    private DownloadResource getMapByCode(final List<DownloadResource> downloadMaps, final String currentCode) {
        // A linear search returning the first element with an equal code, or null when none
        // matches; each element and its code must be non-null.
        for (DownloadResource downloadResource : downloadMaps) {
            if (downloadResource.getCode().equals(currentCode)) {
                return downloadResource;
            }
        }
        return null;
    }

    /**
     * Method to update the map's price.
     *
     * @param map {@link DownloadResource}
     */
    public void updateMapPrice(final DownloadResource map) {
        // Only Price is written, on the row found by the map's code. A null price writes SQL NULL.
        ContentValues values = new ContentValues();
        values.put("Price", map.getPrice());
        try {
            dao.getDatabase().beginTransaction();
            // method: save the information into the database
            dao.getDatabase().update("MapPackages", values,
                    "Code=?",
                    new String[]{map.getCode()});
            dao.getDatabase().setTransactionSuccessful();
        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION UPDATE MAP PRICE " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to obtain the names and codes of all the US states from the database.
     *
     * @return the codes mapped by the state names or null if none was found
     */
    public HashMap<String, String> getUnitedStatesNamesAndCodes() {
        // One DownloadResource is reused as the parser for every row, and only the name it yields
        // is kept. The map is keyed by name, so two states with the same name keep the code read
        // last.
        HashMap<String, String> information = null;
        DownloadResource tempMap = new DownloadResource((byte) 0);
        String query = new StringBuilder().append("SELECT ").append("Name").append(
                ", ")
                .append("Code").append(" FROM ")
                .append("MapPackages").append(" WHERE ")
                .append("Type").append("=?").toString();

        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{"state"});

        // An empty result gives null rather than an empty map.
        if (resultCursor.getCount() > 0) {
            try {
                information = new HashMap<String, String>();
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    tempMap.setNames(resultCursor.getString(0));
                    information.put(tempMap.getName(), resultCursor.getString(1));
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else {
            resultCursor.close();
        }

        return information;
    }

    /**
     * Method to obtain the entire size of all United States maps.
     *
     * @return the sum of the states sizes
     */
    public long getUnitedStatesSize() {
        // Adds up the Size of every row of type state in a long; with no state rows the result is
        // 0.
        long information = 0;
        String query = new StringBuilder().append("SELECT ").append("Size")
                .append(" FROM ")
                .append("MapPackages").append(" WHERE ")
                .append("Type").append("=?").toString();

        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{"state"});

        if (resultCursor != null && resultCursor.getCount() > 0) {
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    information += resultCursor.getLong(0);
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return information;
    }

    /**
     * Method that updates the current version table definition by copying data from the previous version table.
     *
     * @param oldVersion index of the previous table version (0, 1 or 2)
     */
    public void updateCurrentTableDefinition(final byte oldVersion) {
        // MapPackages is rebuilt with the current column set: MapPackagesUpdated is created, rows
        // are copied from the old MapPackages, the old table is dropped and the new one renamed,
        // all inside one transaction.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL(createTheUpdatedTableStatement);
            // The copy statement is picked by oldVersion, and columns the older layout lacks get
            // constants. Version 0 gets constants for the textures columns, -1 for SkmSize and 0
            // for both push fields; version 1 keeps SkmSize; version 2 also keeps the textures and
            // push columns. All three set the four bounding-box columns to 0. Any other oldVersion
            // copies nothing, so MapPackages is empty after the rename.
            if (oldVersion == 0) {
                dao.getDatabase().execSQL(insertValuesFromMay2013Version);
            } else if (oldVersion == 1) {
                dao.getDatabase().execSQL(insertValuesFromSeptember2013Version);
            } else if (oldVersion == 2) {
                dao.getDatabase().execSQL(insertValuesFromFebruary2014Version);
            }
            // The old table is dropped before the rename because ALTER TABLE RENAME fails while a
            // table named MapPackages still exists.
            dao.getDatabase().execSQL(removeMapPackagesTableStatement);
            // After the rename the new table carries the name every query in this class uses.
            dao.getDatabase().execSQL(updateMapPackagesForApplicationUpdateStatement);
            dao.getDatabase().setTransactionSuccessful();
        } catch (final Exception e) {
            // Any failure, such as an old table lacking a selected column, is logged and the
            // transaction rolls back, leaving the previous MapPackages in place.
            Logging.writeLog("MapDAO", e.getMessage(), 2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to retrieve all the map codes.
     *
     * @return map codes
     */
    public List<String> getAllMapsCodes() {
        // Codes come from MapPackages alone, including maps with no MapWorld row; no rows gives
        // null.
        StringBuilder query = new StringBuilder().append("SELECT ").append("Code")
                .append(" FROM ")
                .append("MapPackages");
        Cursor resultCursor = dao.getDatabase().rawQuery(query.toString(), null);
        List<String> codes = null;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            codes = new ArrayList<String>();
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    codes.add(resultCursor.getString(0));
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else if (resultCursor != null) {
            resultCursor.close();
        }
        return codes;
    }

    /**
     * Method to obtain all the country states for a specified region.
     *
     * @param regionCode the region's code
     * @return the states and all their properties
     */
    public List<DownloadResource> getStatesForRegion(final String regionCode) {
        // Regions list their states in USRegions; the join keeps the states that also have a
        // MapPackages row. Without bounding-box or push columns, Type sits at index 9.
        String query = new StringBuilder()
                .append("SELECT r.").append("Code")
                .append(", mp.").append("Name")
                .append(", mp.").append("Path")
                .append(", mp.").append("ZipPath")
                .append(", mp.").append("TexturesBigFilePath")
                .append(", mp.").append("TexturesBigFileSize")
                .append(", mp.").append("Size")
                .append(", mp.").append("SkmSize")
                .append(", mp.").append("UnzipSize")
                .append(", mp.").append("Type")
                .append(", mp.").append("State")
                .append(", mp.").append("DownloadedBytes")
                .append(", mp.").append("Cleared")
                .append(", mp.").append("BigFlag")
                .append(", mp.").append("Price")
                .append(", mp.").append("DownloadPath")
                .append(" FROM ")
                .append("USRegions").append(" r INNER JOIN ")
                .append("MapPackages").append(" mp ON r.")
                .append("Code").append(" = mp.")
                .append("Code")
                .append(" WHERE r.")
                .append("ParentCode").append("=?").toString();

        Cursor resultCursor = null;
        List<DownloadResource> information = null;
        try {
            resultCursor = dao.getDatabase()
                    .rawQuery(query, new String[]{regionCode});
            // An empty or unknown region gives null.
            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new ArrayList<DownloadResource>();
                try {
                    DownloadResource currentMap;
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        // The parent code is set to US for every state returned instead of being
                        // read from a table.
                        currentMap.setParentCode("US");
                        currentMap.setNames(resultCursor.getString(1));
                        currentMap.setPath(resultCursor.getString(2));
                        currentMap.setZipPath(resultCursor.getString(3));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(4));
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(5));
                        currentMap.setSize(resultCursor.getInt(6));
                        currentMap.setSkmSize(resultCursor.getInt(7));
                        currentMap.setUnzippedSize(resultCursor.getInt(8));
                        currentMap.setType(resultCursor.getString(9));
                        currentMap.setState((byte) resultCursor.getInt(10));
                        // Downloaded bytes and the cleared flag are read here too, so a state from
                        // this list carries its download progress.
                        currentMap.setNoDownloadedBytes(resultCursor.getInt(11));
                        currentMap.setClearedFromStatusList(resultCursor.getInt(12) == 1);
                        currentMap.setBigID(resultCursor.getInt(13));
                        currentMap.setPrice(resultCursor.getString(14));
                        currentMap.setDownloadPath(resultCursor.getString(15));
                        information.add(currentMap);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database:getStatesForRegion method ; message = "
                                + ex.getMessage(), 0);

                forceDatabaseAndSoundsUpdate();
                information = getStatesForRegion(regionCode);
            } else {
                information = null;
            }
        }
        return information;
    }

    /**
     * Method to obtain the region for a specified state.
     *
     * @param code the state's code
     * @return the region's code or null if it does not exist
     */
    public String getRegionForState(final String code) {
        // Code is UNIQUE in USRegions, so at most one row comes back; an unknown state gives null.
        final String query = new StringBuilder().append("SELECT ").append("ParentCode")
                .append(" FROM ")
                .append("USRegions").append(" WHERE ")
                .append("Code").append("=?").toString();

        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{code});
        String result = null;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // If more rows came back, the last one read would win.
                    result = resultCursor.getString(0);
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else {
            if (resultCursor != null) {
                resultCursor.close();
            }
            result = null;
        }
        return result;
    }

    /**
     * Method that allows only the creation of the USRegions table.
     */
    public void createUSRegions() {
        // CREATE TABLE IF NOT EXISTS makes this harmless to repeat; an existing USRegions table
        // and its rows are left untouched.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL(createUSRegionsTable);
            dao.getDatabase().setTransactionSuccessful();
        } catch (final Exception e) {
            Logging.writeLog("MapDAO", e.getMessage(), 2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method to obtain the total size of all the maps from a region.
     *
     * @param code the parent category's code
     * @return the size sum
     */
    public long getSizeForRegion(final String code) {
        // Adds up the sizes of the region's states: states of 300 and 700 bytes give 1000. For a
        // region with no matching state the GROUP BY yields no row, and the method returns 0.
        final String query = new StringBuilder().append("SELECT SUM(mp.").append(
                "Size").append(") FROM ")
                .append("USRegions").append(" r INNER JOIN ")
                .append("MapPackages").append(" mp ON r.")
                .append("Code").append(" = mp.")
                .append("Code")
                .append(" WHERE r.")
                .append("ParentCode").append("=? GROUP BY r.")
                .append("ParentCode").toString();

        Cursor resultCursor = dao.getDatabase().rawQuery(query, new String[]{code});
        long result = 0;
        if (resultCursor != null && resultCursor.getCount() > 0) {
            try {
                resultCursor.moveToFirst();
                while (!resultCursor.isAfterLast()) {
                    // GROUP BY on the single bound ParentCode gives at most one row, so the loop
                    // reads one sum.
                    result = resultCursor.getLong(0);
                    resultCursor.moveToNext();
                }
            } finally {
                resultCursor.close();
            }
        } else if (resultCursor != null) {
            resultCursor.close();
        }

        return result;
    }

    /**
     * Method that returns all the maps memorized in the database that are queued.
     *
     * @return list with all queued maps or null if none was found
     */
    public List<DownloadResource> getAllQueuedMaps() {
        // Queued maps are those with State 1. The columns match getAllInstalledMaps, with
        // ParentCode last at index 19.
        String query = new StringBuilder()
                .append("SELECT mp.")
                .append("Code")
                .append(", mp.")
                .append("Name")
                .append(", mp.")
                .append("Size")
                .append(", mp.")
                .append("SkmSize")
                .append(", mp.")
                .append("UnzipSize")
                .append(", mp.")
                .append("Path")
                .append(", mp.")
                .append("ZipPath")
                .append(", mp.")
                .append("TexturesBigFilePath")
                .append(", mp.")
                .append("TexturesBigFileSize")
                .append(", mp.")
                .append("LatMax")
                .append(", mp.")
                .append("LatMin")
                .append(", mp.")
                .append("LongMax")
                .append(", mp.")
                .append("LongMin")
                .append(", mp.")
                .append("Type")
                .append(", mp.")
                .append("State")
                .append(", mp.")
                .append("PurchasePushActionTime")
                .append(", mp.")
                .append("PurchasePushUsageCounter")
                .append(", mp.")
                .append("BigFlag")
                .append(", mp.")
                .append("DownloadPath").append(", mw.")
                .append("ParentCode")
                .append(" FROM ")
                .append("MapPackages")
                .append(" mp INNER JOIN ")
                .append("MapWorld")
                .append(" mw ON mp.")
                .append("Code")
                .append(" = mw.")
                .append("Code")
                .append(" WHERE mp.")
                .append("State").append("=?").toString();

        Cursor resultCursor = null;
        List<DownloadResource> information = null;
        try {
            // The state is bound as the text "1", and only maps with a MapWorld row are returned.
            resultCursor = dao.getDatabase()
                    .rawQuery(query, new String[]{Integer.valueOf(1).toString()});

            if (resultCursor != null && resultCursor.getCount() > 0) {
                information = new ArrayList<DownloadResource>();
                try {
                    DownloadResource currentMap;
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // construct an object from the object's class
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(resultCursor.getString(0));
                        currentMap.setNames(resultCursor.getString(1));
                        currentMap.setSize(resultCursor.getLong(2));
                        currentMap.setSkmSize(resultCursor.getLong(3));
                        currentMap.setUnzippedSize(resultCursor.getLong(4));
                        currentMap.setPath(resultCursor.getString(5));
                        currentMap.setZipPath(resultCursor.getString(6));
                        currentMap.setTexturesBigFilePath(resultCursor.getString(7));
                        currentMap.setTexturesBigFileSize(resultCursor.getInt(8));
                        currentMap.setBbLatMax(resultCursor.getDouble(9));
                        currentMap.setBbLatMin(resultCursor.getDouble(10));
                        currentMap.setBbLongMax(resultCursor.getDouble(11));
                        currentMap.setBbLongMin(resultCursor.getDouble(12));
                        currentMap.setType(resultCursor.getString(13));
                        currentMap.setState((byte) resultCursor.getInt(14));
                        currentMap.setPurchasePushActionTime(resultCursor.getLong(15));
                        currentMap.setPurchasePushUsageCounter(resultCursor.getInt(16));
                        currentMap.setBigID(resultCursor.getInt(17));
                        currentMap.setDownloadPath(resultCursor.getString(18));
                        currentMap.setParentCode(resultCursor.getString(19));
                        information.add(currentMap);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else {
                if (resultCursor != null) {
                    resultCursor.close();
                }
                information = null;
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
            if (ex.getMessage().contains(NO_SUCH_COLUMN)) {
                Logging.writeLog("MapDAO",
                        "No such column error => reconstruct database: getAllQueuedMaps method ; message = "
                                + ex.getMessage(), 0);
                forceDatabaseAndSoundsUpdate();
                information = getAllQueuedMaps();
            } else {
                information = null;
            }
        }
        return information;
    }

    /**
     * Method that returns the names of the maps in the current language.
     *
     * @param codes {@link java.util.List} the list of map codes
     * @return the names found for the current locale
     */
    public List<String> selectMapNamesByCode(final List<String> codes) {
        // For each row found, the name whose language key equals the current locale is returned.
        // Codes with no row or no name in that language add nothing, and names come in cursor
        // order, so the list need not line up with codes.
        final List<String> namesToBeDisplayed = new ArrayList<String>();
        try {
            // The read runs inside a transaction, which is marked successful only when at least
            // one code was given.
            dao.getDatabase().beginTransaction();
            StringBuilder condition = new StringBuilder()
                    .append("SELECT ")
                    .append("Name")
                    .append(" FROM ")
                    .append("MapPackages")
                    .append(" WHERE ")
                    .append("Code");
            condition.append(" IN (");
            for (int i = 0; i < codes.size(); i++) {
                condition.append("?,");
            }
            // With an empty code list no query runs and an empty list is returned.
            if (codes.size() > 0) {
                condition.deleteCharAt(condition.length() - 1);
                condition.append(")");
                Cursor resultCursor = dao.getDatabase()
                        .rawQuery(condition.toString(), codes.toArray(new String[codes.size()]));
                if (resultCursor != null && resultCursor.getCount() > 0) {
                    try {
                        resultCursor.moveToFirst();
                        while (!resultCursor.isAfterLast()) {
                            // method: Split the name into languages
                            final String[] keyValuePairs = resultCursor.getString(0)
                                    .split(";");
                            for (final String s : keyValuePairs) {
                                // method: separate the information about one language
                                final String[] newName = s.split("=");
                                // The language key must equal ForeverMapUtils.getCurrentLocale()
                                // exactly, so a key differing only in case does not match.
                                if (newName[0].equals(ForeverMapUtils.getCurrentLocale())) {
                                    // adds the string from the same language as the application to the list
                                    namesToBeDisplayed.add(newName[1]);
                                    break;
                                }
                            }
                            resultCursor.moveToNext();
                        }
                    } finally {
                        resultCursor.close();
                    }
                } else if (resultCursor != null) {
                    resultCursor.close();
                }
                // The transaction is marked successful only after the cursor is closed.
                dao.getDatabase().setTransactionSuccessful();
            }

        } catch (final SQLException e) {
            Logging.writeLog("MapDAO", "SQL EXCEPTION  GET NAMES OF COUNTRIES " + e.getMessage(),
                    2);
        } finally {
            dao.getDatabase().endTransaction();
        }
        return namesToBeDisplayed;
    }

    /**
     * Method that updates all the tables after maps update.
     */
    public void updateMapsTablesAfterMapsUpdate() {
        // The staged Temp tables are swapped in. The live tables are dropped first because a
        // rename fails while its target name exists, then each Temp table is renamed. One
        // transaction wraps all six statements, so a failure is logged and the live tables stay as
        // they were.
        try {
            dao.getDatabase().beginTransaction();
            dao.getDatabase().execSQL(removeMapWorldTableStatement);
            dao.getDatabase().execSQL(removeMapPackagesTableStatement);
            dao.getDatabase().execSQL(removeMapRegionsTableStatement);
            // The Temp tables must already exist, for example created by insertMaps with
            // tempTablesNeeded; renaming a missing table throws and rolls the drops back.
            dao.getDatabase().execSQL(updateMapWorldForMapsUpdateStatement);
            dao.getDatabase().execSQL(updateMapPackagesForMapsUpdateStatement);
            dao.getDatabase().execSQL(updateMapRegionsForMapsUpdateStatement);
            dao.getDatabase().setTransactionSuccessful();
        } catch (final Exception e) {
            Logging.writeLog("MapDAO", e.getMessage(), 2);
        } finally {
            dao.getDatabase().endTransaction();
        }
    }

    /**
     * Method that parses the sounds XML again and forces a database update, waiting for the sounds parsing
     * to finish.
     */
    private void forceDatabaseAndSoundsUpdate() {
        // The rebuild runs on the calling thread: a SoundDataParser is started, the database
        // update runs for the stored appVersion preference, and the method then blocks until
        // SoundDataParser.allOperationsAreFinished becomes true.
        Logging.writeLog("MapDAO", "method forceDatabaseAndSoundsUpdate", 0);

        // method: start the XML file parse
        final SoundDataParser reloadSounds = new SoundDataParser(true);
        // The parser is built with true and started before the database update, so the wait below
        // covers it.
        reloadSounds.parse();
        // BaseActivity.currentActivity must be set, since both the application object and its
        // preferences are reached through it.
        final String applicationVersion = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
                .getApplicationPreferences().getStringPreference("appVersion");
        // The stored version string and true are handed to UpdateUtils, which performs the rebuild
        // the recovering readers rely on.
        UpdateUtils.performDatabaseUpdate(applicationVersion, true);
        // The flag is checked every 100 ms with no timeout, so the caller waits for as long as the
        // flag stays false.
        while (!SoundDataParser.allOperationsAreFinished) {
            // wait requires the monitor of this object, so the call sits inside
            // synchronized(this); without it wait would throw IllegalMonitorStateException.
            synchronized (this) {
                Logging.writeLog("MapDAO", "Wait to parse the sound files XML",
                        0);
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    // An interrupt only ends the current wait early; after logging it, the loop
                    // checks the flag again.
                    Logging.writeLog("MapDAO", "Error while waiting for sounds to complete",
                            0);
                }
            }
        }
    }

    /**
     * Checks if any country or state map (other than US) with the state 5 or 0 exists, optionally limited to
     * the children of a certain parent.
     *
     * @param parentCode the parent, or null for all maps
     * @return true if such a map exists
     */
    public boolean checkIfAnyNotQueuedItemExists(final String parentCode) {
        // The start time is used only for the duration in the log line at the end.
        long initialTime = System.currentTimeMillis();
        String query;
        // Without a parent every country and state row is checked; with one, the MapWorld join
        // limits the check to its children. In both cases the US row is excluded, and a State of 5
        // or 0 counts.
        if (parentCode == null) {
            query = new StringBuilder()
                    .append("SELECT EXISTS (SELECT ")
                    .append("Code")
                    .append(" FROM ")
                    .append("MapPackages")
                    .append(" WHERE (")
                    .append("Type").append("=? OR ")
                    .append("Type").append("=?) ")
                    .append("AND (")
                    .append("State").append("=? OR ")
                    .append("State").append("=?) AND ")
                    .append("Code").append("!='")
                    .append("US")
                    .append("')")
                    .toString();
        } else {
            query = new StringBuilder()
                    .append("SELECT EXISTS (SELECT mp.")
                    .append("Code")
                    .append(" FROM ")
                    .append("MapPackages")
                    .append(" mp INNER JOIN ")
                    .append("MapWorld").append(" mw ON mp.")
                    .append("Code").append(" = mw.")
                    .append("Code").append(" WHERE (")
                    .append("mp.").append("Type")
                    .append("=? OR mp.").append("Type")
                    .append("=?) AND mw.")
                    .append("ParentCode")
                    .append("=? AND (mp.").append("State")
                    .append("=? OR ")
                    .append("mp.").append("State")
                    .append("=?) AND mp.")
                    .append("Code").append("!='")
                    .append("US").append("')").toString();
        }

        Cursor resultCursor = null;
        // SELECT EXISTS returns one row holding 1 or 0. information keeps 0 if the query fails, so
        // an SQLiteException reads as false.
        int information = 0;
        try {
            if (parentCode == null) {
                // The arguments follow the placeholders: the two types, then, with a parent, the
                // parent code, then the states 5 and 0.
                resultCursor = dao.getDatabase().rawQuery(query, new String[]{
                        "country", "state",
                        Integer.valueOf(5).toString(),
                        Integer.valueOf(0).toString()});
            } else {
                resultCursor = dao.getDatabase().rawQuery(query, new String[]{"country",
                        "state", parentCode,
                        Integer.valueOf(5).toString(),
                        Integer.valueOf(0).toString()});
            }
            if (resultCursor != null && resultCursor.getCount() > 0) {
                try {
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // The single row's 0 or 1 is copied; the method returns true only for 1.
                        information = resultCursor.getInt(0);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else if (resultCursor != null) {
                resultCursor.close();
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        Logging.writeLog("MapDAO",
                "Query time(to check the DOWNLOAD-ALL visibility) is " + (System.currentTimeMillis() - initialTime),
                0);
        return information == 1;
    }

    /**
     * Checks if any country or state map (other than US) with the state 5 exists, optionally limited to the
     * children of a certain parent.
     *
     * @param parentCode the parent, or null for all maps
     * @return true if such a map exists
     */
    public boolean checkIfAnyPurchasableItemExists(final String parentCode) {
        // The query shape matches checkIfAnyNotQueuedItemExists, but with one State=? test bound
        // to 5.
        long initialTime = System.currentTimeMillis();
        String query;
        // Without a parent every country and state row counts, the US row excepted; with a parent
        // only its MapWorld children do.
        if (parentCode == null) {
            query = new StringBuilder()
                    .append("SELECT EXISTS (SELECT ")
                    .append("Code")
                    .append(" FROM ")
                    .append("MapPackages")
                    .append(" WHERE (")
                    .append("Type").append("=? OR ")
                    .append("Type").append("=?) ")
                    .append("AND (")
                    .append("State").append("=?) AND ")
                    .append("Code").append("!='")
                    .append("US").append("')")
                    .toString();
        } else {
            query = new StringBuilder()
                    .append("SELECT EXISTS (SELECT mp.")
                    .append("Code")
                    .append(" FROM ")
                    .append("MapPackages")
                    .append(" mp INNER JOIN ")
                    .append("MapWorld").append(" mw ON mp.")
                    .append("Code").append(" = mw.")
                    .append("Code").append(" WHERE (")
                    .append("mp.").append("Type")
                    .append("=? OR mp.").append("Type")
                    .append("=?) AND mw.")
                    .append("ParentCode")
                    .append("=? AND (mp.").append("State")
                    .append("=?) AND mp.")
                    .append("Code").append("!='")
                    .append("US").append("')").toString();
        }

        Cursor resultCursor = null;
        int information = 0;
        try {
            if (parentCode == null) {
                // The arguments follow the placeholders: the two types, the parent code when
                // given, then the state 5.
                resultCursor = dao.getDatabase().rawQuery(query, new String[]{
                        "country", "state",
                        Integer.valueOf(5).toString()});
            } else {
                resultCursor = dao.getDatabase().rawQuery(query, new String[]{"country",
                        "state", parentCode,
                        Integer.valueOf(5).toString()});
            }
            if (resultCursor != null && resultCursor.getCount() > 0) {
                try {
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        information = resultCursor.getInt(0);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else if (resultCursor != null) {
                resultCursor.close();
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        // The log line records the elapsed time, the 0 or 1 result and the parent code, which is
        // written as null for the whole-catalogue check.
        Logging.writeLog("MapDAO",
                "Query time(checkIfAnyPurchasableItemExists) is " + (System.currentTimeMillis() - initialTime)
                        + " ; purchasable item exists = " + information + " ; for parent code = " + parentCode,
                0);
        return information == 1 ? true : false;
    }

    /**
     * Checks if any purchased item exists, apart from the free country and its cities.
     *
     * @param freeCounrtyCode the code of the free country
     * @return true if such an item exists
     */
    public boolean checkIfAnyPurchasedItemExists(final String freeCounrtyCode) {
        // The WHERE groups are ANDed: the type is city, country or state, State is not 5, the code
        // is neither US nor freeCounrtyCode, and the last group requires Type=city with a MapWorld
        // parent other than freeCounrtyCode. Together only city rows can match, such as a city of
        // parent XY in State 3 when the free country is AB.
        long initialTime = System.currentTimeMillis();
        final String query = "SELECT EXISTS (SELECT mp." + "Code"
                + " FROM " + "MapPackages"
                + " mp INNER JOIN " + "MapWorld" + " mw ON mp."
                + "Code" + " = mw."
                + "Code"
                + " WHERE (mp." + "Type" + "=? OR mp."
                + "Type" + "=? OR mp."
                + "Type" + "=?) AND (mp."
                + "State" + "!=?) AND mp."
                + "Code" + "!='" + "US"
                + "' AND mp." + "Code" + "!=?"
                + " AND (mp."
                + "Type" + "=? AND mw."
                + "ParentCode" + "!=?"
                + " ))";

        Cursor resultCursor = null;
        int information = 0;
        try {
            // The seven arguments follow the placeholders in order; String.valueOf turns a null
            // freeCounrtyCode into the text null.
            resultCursor = dao.getDatabase().rawQuery(query, new String[]{
                    "city", "country",
                    "state",
                    Integer.valueOf(5).toString(),
                    String.valueOf(freeCounrtyCode),
                    "city",
                    String.valueOf(freeCounrtyCode)
            });
            if (resultCursor != null && resultCursor.getCount() > 0) {
                try {
                    resultCursor.moveToFirst();
                    while (!resultCursor.isAfterLast()) {
                        // EXISTS yields one row, so information ends as 0 or 1.
                        information = resultCursor.getInt(0);
                        resultCursor.moveToNext();
                    }
                } finally {
                    resultCursor.close();
                }
            } else if (resultCursor != null) {
                resultCursor.close();
            }
        } catch (SQLiteException ex) {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        Logging.writeLog("MapDAO",
                "Query time(checkIfAnyPurchasedItemExists) is " + (System.currentTimeMillis() - initialTime)
                        + " ; purchased item exists = " + information,
                0);
        // A failed query leaves information at 0 and returns false.
        return information == 1 ? true : false;
    }
}
