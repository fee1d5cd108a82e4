/*
 * Verifies the import of a legacy XML file on first launch. The test writes OldData.xml into the
 * app files folder, launches through the splash screen, then reads the shared preferences and the
 * favourites DAO. Preference values arrive as text and are checked as typed values, and the two
 * stored places are split between favourites and recents by their isFavorite field. A second
 * launch shows the data is not imported again.
 */
package com.zentatec.forevermapng.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.zentatec.forevermapng.LaunchTest;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class OldDataImportTest {

    /**
     * The XML holds seven preferences and two places: Home with isFavorite 1 and an address JSON,
     * and Station with 0 and an empty JSON object.
     */
    private static final String OLD_DATA = "<data><preferences>"
            + pref("distanceUnit", "1") + pref("turnableMap", "true") + pref("scale", "1.5")
            + pref("outOfTown", "3000000000") + pref("timeFormat", "24h") + pref("mapStyles", "null")
            + pref("username", "old-user")
            + "</preferences><pois>"
            + poi("Home", 1, "{\"city\":\"Wien\",\"countryCode\":\"AT\"}") + poi("Station", 0, "{}")
            + "</pois></data>";

    private static String pref(String name, String value) {
        return "<preference><preferenceName>" + name + "</preferenceName><preferenceValue>" + value
                + "</preferenceValue></preference>";
    }

    /**
     * Every place gets the same coordinates, zoom and timestamp; only the name, the favourite flag
     * and the address JSON vary.
     */
    private static String poi(String name, int favorite, String address) {
        return "<poi><name>" + name + "</name><poi_type>0</poi_type><mercatorX>1.5</mercatorX><mercatorY>2.5</mercatorY>"
                + "<zoomLevel>14</zoomLevel><longitude>16.37</longitude><latitude>48.2</latitude>"
                + "<timestamp>2014-01-01T00:00:00Z</timestamp><address>" + address + "</address><isPoi>0</isPoi>"
                + "<hasChangedName>0</hasChangedName><vicinity>null</vicinity><serverId>0</serverId>"
                + "<isFavorite>" + favorite + "</isFavorite><changeType>0</changeType></poi>";
    }

    /**
     * Runs the splash screen and moves on to its next screen, which is where the import runs, then
     * returns the application for DAO access.
     */
    private static ForeverMapApplication launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LaunchTest.nextScreen(splash);
        return (ForeverMapApplication) splash.getApplication();
    }

    @Test
    public void launcherImportsTheOldPreferencesAndFavouritesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.write(new File(context.getFilesDir(), "OldData.xml").toPath(), OLD_DATA.getBytes(StandardCharsets.UTF_8));
        // A stored mapStyles value is set beforehand so the test can show that the imported null
        // value removes the key rather than leaving it.
        context.getSharedPreferences("forevermapPreferences", Context.MODE_PRIVATE).edit()
                .putString("mapStyles", "1").commit();

        ForeverMapApplication app = launch();

        Map<String, ?> stored = context.getSharedPreferences("forevermapPreferences", Context.MODE_PRIVATE).getAll();
        // Each text value is stored as its type: 1 as an int, true as a boolean, 1.5 as a float,
        // and 3000000000, which exceeds the int range, as a long.
        assertEquals(1, stored.get("distanceUnit"));
        assertEquals(true, stored.get("turnableMap"));
        assertEquals(1.5f, stored.get("scale"));
        assertEquals(3000000000L, stored.get("outOfTown"));
        assertEquals("24h", stored.get("timeFormat"));
        assertFalse(stored.containsKey("mapStyles"));
        // The username from the old file is not carried over.
        assertFalse(stored.containsKey("username"));

        List<RecentFavoriteItem> favourites = app.getRecentFavoriteDAO().getItems(true);
        assertEquals(1, favourites.size());
        assertEquals("Home", favourites.get(0).getPlace().getName());
        assertEquals("Wien", favourites.get(0).getPlace().getAddress().getCity());
        // The timestamp element is converted to epoch milliseconds.
        assertEquals(1388534400000L, favourites.get(0).getTimestamp());
        // Station, with isFavorite 0, lands in the recents list.
        assertEquals(1, app.getRecentFavoriteDAO().getItems(false).size());
        assertEquals("Home", app.getFavorites().values().iterator().next().getPlace().getName());
        assertEquals(1, app.getFavorites().size());
        assertEquals("Station", app.getRecents().values().iterator().next().getPlace().getName());

        // The second launch uses the same application, so unchanged counts show the import ran
        // only once.
        launch();
        assertEquals(1, app.getRecentFavoriteDAO().getItems(true).size());
        assertEquals(1, app.getFavorites().size());
    }
}
