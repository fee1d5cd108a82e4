/*
 * Robolectric tests of how the stub server's map catalogue lands in MapDAO and in the preferences.
 * Before each test, firstLaunch starts the server and runs the splash screen once. launch stores
 * the application, MapDAO and preferences that the tests work on, and a test can call it again to
 * simulate a restart. The cases cover a catalogue version change through the update screen, an
 * unchanged version, MapDAO queries, rollback of a failed insert, and migration of an older
 * MapPackages table.
 */
package com.zentatec.forevermapng.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zentatec.forevermapng.LaunchTest;
import com.zentatec.forevermapng.TestServer;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.SplashActivity;
import com.zentatec.forevermapng.ui.activity.UpdateActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;

@RunWith(RobolectricTestRunner.class)
public class MapCatalogueTest {

    private ForeverMapApplication app;

    private MapDAO maps;

    private ApplicationPreferences preferences;

    /** Launches the app against the server (catalogue version 2); answers the screen it opens next. */
    private Intent launch() throws Exception {
        // Each call builds a new splash screen and refreshes app, maps and preferences, so these
        // fields always belong to the latest launch.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        app = (ForeverMapApplication) splash.getApplication();
        maps = app.getMapDAO();
        preferences = app.getApplicationPreferences();
        return LaunchTest.nextScreen(splash);
    }

    private byte state(String code) {
        return maps.getMapByCode(code).getState();
    }

    @Before
    public void firstLaunch() throws Exception {
        TestServer.get();
        launch();
    }

    @Test
    public void newCatalogueVersionGoesThroughTheUpdateScreen() throws Exception {
        // Lowering the stored mapVersion below the server's 2 makes the next launch treat the
        // catalogue as new.
        preferences.setPreference("mapVersion", 1);
        preferences.savePreferences();
        // AT and USCA get state 3 and DE state 0, so the update can be checked for how it treats
        // each of these states.
        maps.updateStatesForMultipleMaps(Arrays.asList("AT", "USCA"), "State", 3);
        maps.updateStatesForMultipleMaps(Arrays.asList("DE"), "State", 0);

        Intent next = launch();
        // The older stored version routes the launch to UpdateActivity, and states do not change
        // until that screen runs: AT is still 3.
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, state("AT"));

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        assertEquals(MapWorkflowActivity.class.getName(), LaunchTest.nextScreen(update).getComponent().getClassName());
        // After the update, the maps set to 3 come back as 1, DE stays 0, and CH, which was left
        // untouched, is 5 as after a first launch.
        assertEquals(1, state("AT"));
        assertEquals(1, state("USCA"));
        assertEquals(0, state("DE"));
        assertEquals(5, state("CH"));
        assertEquals(2, preferences.getIntPreference("mapVersion"));
        assertTrue(preferences.getBooleanPreference("mapUpdateNeeded"));
        // The catalogue copy written to the maps XML path must hold the new version and the CH
        // entry, with an ampersand in the text escaped as &amp;.
        String copy = new String(Files.readAllBytes(new File(ForeverMapUtils.getMapsXmlPath(app)).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(copy.contains("<version>2</version>") && copy.contains("<CH>"));
        assertTrue(copy.contains("<en>North &amp; Central America</en>"));

        // With the version now current, a further launch goes straight to the map screen.
        assertEquals(MapWorkflowActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void sameCatalogueVersionLeavesTheMapsAlone() throws Exception {
        maps.updateStatesForMultipleMaps(Arrays.asList("AT"), "State", 3);
        // When mapVersion already equals the server's, the launch goes to the map screen and the
        // state 3 set above survives.
        assertEquals(MapWorkflowActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(3, state("AT"));
        // The launch adds no duplicate rows: there are still exactly eight catalogue codes.
        assertEquals(8, maps.getAllMapsCodes().size());
    }

    private static List<String> codes(List<DownloadResource> resources) {
        List<String> codes = new ArrayList<String>();
        for (DownloadResource resource : resources) {
            codes.add(resource.getCode());
        }
        // Sorting makes the comparisons independent of the order in which MapDAO returns rows.
        codes.sort(null);
        return codes;
    }

    @Test
    public void mapDaoAnswersFromTheCatalogue() {
        assertEquals(Arrays.asList("AT", "CH", "DE", "US"), codes(maps.getAvailableMapsForACertainType("country")));
        assertEquals(Arrays.asList("AT", "CH", "DE"), codes(maps.getChildrenMapsForAnItem("EUR")));
        // The city's name is checked as it stands, parent code and backslashes included, and the
        // parent lookup accepts a lower-case code.
        assertEquals("AT \\ Vienna\\Austria", maps.getMapNameByCode("ATCITY01"));
        assertEquals("Austria", maps.getParentNameForChildCode("atcity01"));
        assertEquals(2, maps.getContinents().size());
        assertEquals(179, maps.getMapByCode("US").getSize());

        // Before any map is marked, getAllPurchasedMaps answers null rather than an empty list.
        assertNull(maps.getAllPurchasedMaps(false, null));
        maps.updateStatesForMultipleMaps(Arrays.asList("AT", "DE"), "State", 1);
        maps.updateMapDownloadPath("AT", "/maps/");
        assertEquals(Arrays.asList("AT", "DE"), codes(maps.getAllPurchasedMaps(false, null)));
        assertEquals(Arrays.asList("AT", "DE"), codes(maps.getAllQueuedMaps()));

        DownloadResource austria = maps.getMapByCode("AT");
        austria.setState((byte) 0);
        maps.updateMapState(austria);
        // Putting AT back to state 0 and saving it clears its download path to an empty string and
        // drops it from the queued maps, yet getAllPurchasedMaps(true, null) still lists it.
        assertEquals("", maps.getMapByCode("AT").getDownloadPath());
        assertEquals(Arrays.asList("AT", "DE"), codes(maps.getAllPurchasedMaps(true, null)));
        assertEquals(Arrays.asList("DE"), codes(maps.getAllQueuedMaps()));
    }

    @Test
    public void anInsertThatFailsPartwayIsRolledBackAndEndsItsTransactions() {
        DownloadResource austria = maps.getMapByCode("AT");
        maps.insertMaps(Arrays.asList(austria, austria), null, null, true); // the second row breaks Code's UNIQUE

        SQLiteDatabase db = app.getDAO().getDatabase();
        // After the failure, no transaction may stay open and the MapPackagesTemp table must be
        // gone, so the database stays usable.
        assertFalse(db.inTransaction());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'MapPackagesTemp'"));
    }

    @Test
    public void anOlderMapPackagesLayoutIsMigratedWhenAQueryMissesAColumn() {
        SQLiteDatabase db = app.getDAO().getDatabase();
        // Replaces the table with a 16-column layout, a column count that UpdateUtils also maps to
        // an older version, holding one row.
        db.execSQL("DROP TABLE MapPackages");
        db.execSQL("CREATE TABLE MapPackages (Key INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, Code TEXT UNIQUE, Name TEXT,"
                + " Path TEXT, ZipPath TEXT, Size INTEGER, SkmSize INTEGER, UnzipSize INTEGER, Type TEXT, State INTEGER,"
                + " DownloadedBytes INTEGER, Cleared INTEGER, BigFlag INTEGER, Price TEXT, DownloadOrder INTEGER, DownloadPath TEXT)");
        db.execSQL("INSERT INTO MapPackages (Code, Name, ZipPath, Size, Type, State) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] { "AT", "en=Austria", "AT.zip", 173, "country", 3 });

        // The query itself must bring about the migration and still return the old row.
        List<DownloadResource> countries = maps.getAvailableMapsForACertainType("country");
        assertEquals(Arrays.asList("AT"), codes(countries));
        // The state and zip path carry over, the textures path defaults to "", and the stored name
        // "en=Austria" reads back as "Austria".
        assertEquals(3, countries.get(0).getState());
        assertEquals("AT.zip", countries.get(0).getZipPath());
        assertEquals("", countries.get(0).getTexturesBigFilePath());
        assertEquals("Austria", countries.get(0).getName());
    }
}
