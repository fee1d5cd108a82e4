/*
 * Checks the application's custom POI bookkeeping and, where a screen is needed, what the map
 * engine hits at a point. Covered here are the id given to each list, the registry of ids per
 * mercator position, which place wins a shared position, route and user-position taps, and the
 * favourites table. All lookups go through the one ForeverMapApplication of the Robolectric
 * runner, so places put into its lists earlier in a test are seen by later calls in that test. The
 * screen tests build a MapScreen only after the places are stored.
 */
package com.zentatec.forevermapng.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.RecentFavoriteDAO;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The id ranges, the position registry, the hit tests and the favourites store the map jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Cast to reach the custom POI lists, the routing places and the DAOs that the tests below
     * use.
     */
    private final ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();

    @Test
    public void idsFollowTheirRangesAndThePositionRegistryPutsTheStrongestFirst() {
        // Spot and other lie at different coordinates, so other only advances the favourite ids
        // and never shows up in spot's position list.
        Place spot = MapScreen.place("Spot", 1, 1);
        Place other = MapScreen.place("Other", 2, 2);
        // Fresh Place objects at spot's coordinates share its mercator position but are not spot
        // itself, so assertSame below proves that the favourite is the place that wins.
        int recent = app.putInRecents(RecentFavoriteItem.getFromPOI(MapScreen.place("Spot", 1, 1), false));
        int result = app.putInSearchResults(MapScreen.place("Spot", 1, 1));
        int favourite = app.putInFavorites(RecentFavoriteItem.getFromPOI(spot, true));
        app.putInFavorites(RecentFavoriteItem.getFromPOI(other, true));
        // Each list has its own id range, whatever the call order: the favourite, put in third,
        // gets 7; the search result gets 50000000; the recent gets 100000000.
        assertEquals(Arrays.asList(7, 50000000, 100000000), Arrays.asList(favourite, result, recent));
        // The registry orders ids by list rather than by arrival: favourite, then search result,
        // then recent, although they were added as recent, result, favourite.
        assertEquals(Arrays.asList(favourite, result, recent), app.getCustomPoiIdsForPosition(spot.getMercatorX(), spot.getMercatorY()));
        // The strongest place is the one behind the first id in the position list, and the object
        // stored is handed back unchanged.
        assertSame(spot, app.getStrongestCustomPoiDrawnAt(spot.getMercatorX(), spot.getMercatorY()));

        // Clearing search results also takes their ids out of the position registry, and the
        // remaining order stays the same.
        app.clearSearchResultsFromCustomPois();
        assertEquals(Arrays.asList(favourite, recent), app.getCustomPoiIdsForPosition(spot.getMercatorX(), spot.getMercatorY()));
        app.removePlaceWithId(favourite);
        assertNull(app.getPlaceForId(favourite));
        // With the favourite gone, the recent heads the list and becomes the strongest place.
        assertEquals(recent, app.getStrongestCustomPoiDrawnAt(spot.getMercatorX(), spot.getMercatorY()).getId());
        app.removePlaceWithId(recent);
        // Once the last id at a position is removed, the lookup answers null rather than an empty
        // list.
        assertNull(app.getCustomPoiIdsForPosition(spot.getMercatorX(), spot.getMercatorY()));
    }

    @Test
    public void aFavouriteCoversARecentAtItsPositionAndDeletingItDrawsTheRecentBack() {
        Place cafe = MapScreen.place("Cafe", -0.0003, 0.0002);
        Place visited = MapScreen.place("Cafe", -0.0003, 0.0002);
        visited.setType(70); // a type the place types do not hold: drawn back with the generic icon
        // The recent is stored before the favourite at the same coordinates, so the hit test below
        // shows that list strength wins, not arrival order.
        int recent = app.putInRecents(RecentFavoriteItem.getFromPOI(visited, false));
        int favourite = app.putInFavorites(RecentFavoriteItem.getFromPOI(cafe, true));
        MapScreen screen = MapScreen.open();
        float[] xy = screen.screenOf(cafe);
        // The engine's hit test at the shared point answers the favourite's id, so the favourite
        // covers the recent.
        assertEquals(favourite, screen.poiIdAt(xy));
        screen.mapView.deleteCustomPoi(favourite);
        // Deleting the favourite from the view brings the recent at that point back into the
        // engine's hit test.
        assertEquals(recent, screen.poiIdAt(xy));
    }

    @Test
    public void tapsOnRoutePinsAndNearTheUserPositionShowThosePlaces() {
        MapScreen screen = MapScreen.open();
        Place start = MapScreen.place("Start", -0.0005, -0.0005);
        Place end = MapScreen.place("End", 0.0005, 0.0005);
        // Both routing places are set before notifyDrawRoute, which puts their pins on the map so
        // that taps can hit them.
        app.setStartRoutingPlace(start);
        app.setDestinationRoutingPlace(end);
        screen.activity.notifyDrawRoute(false);
        screen.tap(screen.screenOf(end));
        // A tap on a route pin sets poiTapped to the very Place object given to the application.
        assertSame(end, MapWorkflowActivity.poiTapped);
        screen.tap(screen.screenOf(start));
        assertSame(start, MapWorkflowActivity.poiTapped);

        // Only longitude and latitude are set on the fix. The tap lands 30 px right of and 30 px
        // above its screen point, so a tap near the position, not exactly on it, must still pick
        // it.
        Location fix = new Location("gps");
        fix.setLongitude(0.0003);
        fix.setLatitude(-0.0002);
        BaseActivity.lastUserPosition = fix;
        try {
            float[] xy = screen.screenOf(MapScreen.place("", 0.0003, -0.0002));
            screen.tap(xy[0] + 30, xy[1] - 30);
            // The place built for the user position carries the current_position_label name and
            // the fix's longitude.
            assertEquals(screen.activity.getString(R.string.current_position_label), MapWorkflowActivity.poiTapped.getName());
            assertEquals(0.0003, MapWorkflowActivity.poiTapped.getLongitude(), 0);
        } finally {
            BaseActivity.lastUserPosition = null;
        }
    }

    @Test
    public void storedFavouritesAreFoundByServerIdOrPosition() {
        RecentFavoriteDAO dao = app.getRecentFavoriteDAO();
        // The same place is stored twice, once as a favourite and once as a recent, to show below
        // that an update touches only the favourite.
        RecentFavoriteItem local = RecentFavoriteItem.getFromPOI(MapScreen.place("Home", 3, 4), true);
        dao.addItemToDB(local);
        dao.addItemToDB(RecentFavoriteItem.getFromPOI(MapScreen.place("Home", 3, 4), false));

        // This item has a new name and server id 41 but the stored favourite's coordinates; the
        // stored row has no server id yet, so the update matches it by position and takes over
        // both the id and the name.
        RecentFavoriteItem fromServer = RecentFavoriteItem.getFromPOI(MapScreen.place("Home sweet home", 3, 4), true);
        fromServer.setServerId(41);
        dao.updateFavoriteAttributes(fromServer);
        RecentFavoriteItem stored = dao.getItems(true).get(0);
        assertEquals(41, stored.getServerId());
        assertEquals("Home sweet home", stored.getPlace().getName());
        // The recent at the same position keeps its old name, so updateFavoriteAttributes leaves
        // recents alone.
        assertEquals("Home", dao.getItems(false).get(0).getPlace().getName());

        // Other coordinates and another name, but server id 41, so this update can only match the
        // stored favourite by server id. Change type 2 marks it for the removal that follows.
        RecentFavoriteItem renamedElsewhere = RecentFavoriteItem.getFromPOI(MapScreen.place("Moved", 5, 6), true);
        renamedElsewhere.setServerId(41);
        renamedElsewhere.setChangeType(2);
        dao.updateFavoriteAttributes(renamedElsewhere);
        dao.removeFavoritesMarkedForDeletion();
        assertTrue(dao.getItems(true).isEmpty());
        // The recent survives the removal of marked favourites.
        assertEquals(1, dao.getItems(false).size());
    }
}
