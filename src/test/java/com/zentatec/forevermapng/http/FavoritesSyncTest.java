/*
 * Tests the favourites merge between device and stub server that starts when the favourites screen
 * opens for a signed-in user. It also covers the single rename and delete tasks and the sync
 * response parser. setUp starts a fresh stub server, stores credentials for account 42 with an
 * expired session, and opens the map screen so the renderer exists. Tests place favourites both in
 * the application's in-memory map and in the DAO, then wait until server names and database rows
 * reach the expected state; drawnAt asks the renderer whether a favourite is still drawn.
 */
package com.zentatec.forevermapng.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.TestServer;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.sync.DeleteFavoriteTask;
import com.zentatec.forevermapng.http.sync.UpdateFavoriteTask;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.FavoritesActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.util.jsonparsing.FavoritesSyncParsingData;
import com.zentatec.ngx.MapSurfaceView;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 15: opening the favourites list while signed in merges the favourites with the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncTest {

    private StubServer server;
    private ForeverMapApplication app;
    private ApplicationPreferences prefs;
    private MapSurfaceView mapView;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        // deletedFavorites is static and keyed by Position, so it is cleared to keep pending
        // deletes from earlier tests out of the merge.
        FavoritesActivity.deletedFavorites.clear();
        app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        prefs = app.getApplicationPreferences();
        prefs.setPreference("username", TestServer.USER);
        prefs.setPreference("password", TestServer.PASSWORD);
        prefs.setPreference("userAccount", 42);
        prefs.setPreference("", 42); // this account was synced before
        prefs.setPreference("sessionid", "EXPIRED"); // the server answers 401: the merge logs in again
        prefs.savePreferences();
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        mapView = (MapSurfaceView) map.findViewById(R.id.map_surface_view);
        // The surface callback is invoked by hand so the renderer is ready before favourites are
        // drawn or hit-tested.
        mapView.getMapRenderer().onSurfaceCreated(null, null);
    }

    /**
     * Latitude and longitude take the same value, which is why drawnAt passes one number for both.
     * Mercator coordinates are added so Position keys can be built from the place.
     */
    private static Place place(String name, double lat) {
        Place p = new Place();
        p.setName(name);
        p.setLatitude(lat);
        p.setLongitude(lat);
        p.addMercatorCoordinates(null);
        return p;
    }

    /** A favourite on this device, in memory and in the DB. */
    private RecentFavoriteItem local(String name, double lat, int serverId, int changeType) {
        RecentFavoriteItem item = RecentFavoriteItem.getFromPOI(place(name, lat), true);
        item.setServerId(serverId);
        item.setChangeType(changeType);
        app.putInFavorites(item);
        app.getRecentFavoriteDAO().addItemToDB(item);
        return item;
    }

    /**
     * Names are collected in a sorted set so comparisons ignore order.
     */
    private TreeSet<String> localNames() {
        TreeSet<String> names = new TreeSet<String>();
        for (RecentFavoriteItem f : app.getFavorites().values()) {
            names.add(f.getPlace().getDisplayedName());
        }
        return names;
    }

    private TreeSet<String> dbNames() {
        TreeSet<String> names = new TreeSet<String>();
        for (RecentFavoriteItem f : app.getRecentFavoriteDAO().getItems(true)) {
            // Each entry is name/changeType, so one comparison checks both the names and the
            // change state, for example B renamed/0.
            names.add(f.getPlace().getName() + "/" + f.getChangeType());
        }
        return names;
    }

    /** The favourite id the engine has drawn at the place, else -1. */
    private int drawnAt(double lat) {
        double[] xy = mapView.GPSToScreen(lat, lat);
        ByteBuffer hit = ByteBuffer.wrap(mapView.getMapRenderer().getpoi(xy[0], xy[1])).order(ByteOrder.LITTLE_ENDIAN);
        // The hit buffer is read as little-endian ints. Only when the first one is -1 is the
        // second one returned, so a hit on anything else gives -1.
        return hit.getInt() == -1 ? hit.getInt() : -1;
    }

    private static TreeSet<String> set(String... names) {
        return new TreeSet<String>(java.util.Arrays.asList(names));
    }

    @Test
    public void mergeMakesServerAndDeviceTheSameAfterASilentLogin() throws Exception {
        // The server gets four bookmarks and the device four favourites, one per merge case: an
        // unchanged local copy of an item renamed on the server, a local rename with changeType 3,
        // a new local item with server id 0 and changeType 1, and a local item whose server id 999
        // the server does not know.
        server.addBookmark("Server new", 0.001, 0.001);
        int renamedOnServer = server.addBookmark("B renamed", 0.002, 0.002);
        int deletedHere = server.addBookmark("C", 0.003, 0.003);
        int renamedHere = server.addBookmark("F", 0.004, 0.004);
        local("B", 0.002, renamedOnServer, 0);
        local("F local", 0.004, renamedHere, 3);
        local("D new", 0.005, 0, 1);
        local("E gone", 0.006, 999, 0);
        // C is only in the database and in deletedFavorites, with changeType 2, as a delete made
        // on this device but not yet sent.
        RecentFavoriteItem c = RecentFavoriteItem.getFromPOI(place("C", 0.003), true);
        c.setServerId(deletedHere);
        c.setChangeType(2);
        app.getRecentFavoriteDAO().addItemToDB(c);
        FavoritesActivity.deletedFavorites.put(new Position(c.getPlace().getMercatorX(), c.getPlace().getMercatorY()), c);
        mapView.drawAllFavorites();
        // E gone is drawn before the merge, so the later -1 at its place shows the merge also
        // removes it from the map.
        assertTrue(drawnAt(0.006) > 0);

        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Expected result: the server rename wins for B, the local rename wins for F, D new is
        // uploaded, Server new is downloaded, C is deleted on the server and E gone is dropped.
        // Every database row ends with changeType 0.
        TreeSet<String> expected = set("B renamed", "D new", "F local", "Server new");
        boolean done = TestServer.await(() -> new TreeSet<String>(server.bookmarkNames().values()).equals(expected)
                && set("B renamed/0", "D new/0", "F local/0", "Server new/0").equals(dbNames()));
        // The message prints all three name sets so a timeout shows which side differs.
        assertTrue(server.bookmarkNames() + " " + dbNames() + " " + localNames(), done);

        assertEquals(expected, localNames());
        assertTrue(FavoritesActivity.deletedFavorites.isEmpty());
        // The expired session id has been replaced by the 32-character id from the silent login.
        assertEquals(32, prefs.getStringPreference("sessionid").length());
        assertEquals(-1, drawnAt(0.006));
        // Server new is drawn under the id the application reports for its place.
        assertEquals(app.getFavoriteIdAt(place("Server new", 0.001)), drawnAt(0.001));
        ListView shown = (ListView) list.findViewById(R.id.favorites_list);
        assertEquals(4, shown.getAdapter().getCount());
        TextView row = (TextView) shown.getAdapter().getView(0, null, shown);
        // The first row uses the normal list text colour.
        assertEquals(list.getColor(R.color.list_text_color), row.getCurrentTextColor());
    }

    @Test
    public void theFirstSyncOfAnAccountUploadsTheDeviceFavouritesInsteadOfDeletingThem() throws Exception {
        prefs.setPreference("", -1);
        prefs.savePreferences();
        // Mine has server id 0 and changeType 0, and the test expects it to be uploaded and given
        // a server id rather than removed.
        local("Mine", 0.001, 0, 0);

        Robolectric.buildActivity(FavoritesActivity.class).setup();
        assertTrue(TestServer.await(() -> server.bookmarkNames().containsValue("Mine")
                && app.getRecentFavoriteDAO().getItems(true).get(0).getServerId() > 0));
        assertEquals(set("Mine"), localNames());
    }

    @Test
    public void aRejectedSilentLoginClearsTheCredentialsAndMergesNothing() throws Exception {
        // The stored password no longer matches, so the silent login is rejected.
        prefs.setPreference("password", "changed elsewhere");
        prefs.savePreferences();
        server.addBookmark("Server only", 0.001, 0.001);

        Robolectric.buildActivity(FavoritesActivity.class).setup();
        assertTrue(TestServer.await(() -> prefs.getStringPreference("username").isEmpty()));
        assertEquals("", prefs.getStringPreference("password"));
        assertEquals("", prefs.getStringPreference("sessionid"));
        assertEquals(-1, prefs.getIntPreference("userAccount"));
        // Server only is not merged in, so the favourites stay empty.
        assertTrue(app.getFavorites().isEmpty());
    }

    @Test
    public void anUnreachableServerShowsTheSyncFailedToast() throws Exception {
        // With the server stopped the sync fails, and only the toast is checked.
        server.stop();
        Robolectric.buildActivity(FavoritesActivity.class).setup();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.favorites_sync_failed_toast);
        assertTrue(TestServer.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aRefusedDeleteStaysPendingAndARenameLogsInOnceOn401() throws Exception {
        int id = server.addBookmark("Old", 0.001, 0.001);
        RecentFavoriteItem renamed = local("New", 0.001, id, 3);
        RecentFavoriteItem unknown = local("Unknown", 0.002, 777, 0);

        // The tasks run directly, without the favourites screen. The session is still expired, so
        // the rename has to log in again first.
        new UpdateFavoriteTask(renamed, true).run();
        // Unknown carries server id 777, which the server does not have, so the delete is refused
        // and the row stays with changeType 2 and goes back into deletedFavorites.
        new DeleteFavoriteTask(unknown, true).run();
        assertTrue(TestServer.await(() -> "New".equals(server.bookmarkNames().get(id))
                && set("New/0", "Unknown/2").equals(dbNames())));
        assertEquals(unknown, FavoritesActivity.deletedFavorites.get(new Position(unknown.getPlace().getMercatorX(),
                unknown.getPlace().getMercatorY())));
        assertEquals(32, prefs.getStringPreference("sessionid").length());
    }

    @Test
    public void membersTheParserDoesNotKnowAreSkipped() throws Exception {
        // version, server, alt, kind and district are extra members around the checked fields. The
        // assertions show they are skipped and the known fields are still read.
        String bookmark = "{\"id\":7,\"place\":{\"point\":{\"lat\":1.5,\"alt\":3,\"lon\":2.5},\"kind\":{\"a\":1},"
                + "\"address\":{\"city\":\"Ulm\",\"district\":\"Mitte\",\"street\":\"Hauptstr\"}},\"name\":\"Home\"}";
        FavoritesSyncParsingData parser = new FavoritesSyncParsingData();
        parser.parseResponseData(new ByteArrayInputStream(("{\"version\":2,\"status\":{\"apiCode\":1},\"server\":\"x\","
                + "\"bookmark\":" + bookmark + "}").getBytes("UTF-8")), "createBookmark");
        assertEquals(1, parser.getResponseStatus().getApiCode());
        Place home = parser.getFavorite().getPlace();
        assertEquals("Home", home.getName());
        assertEquals(2.5, home.getLongitude(), 0);
        assertEquals("Hauptstr", home.getAddress().getStreet());
    }
}
