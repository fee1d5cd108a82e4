/*
 * Opens PoiDetailsActivity with the intent that the map screen starts from its popup, then checks
 * what the details show and what their buttons change in the application, the database and the
 * engine's pins. Search results arrive through notifyReceivedSearchResults, and favourites through
 * putInFavorites, before the details open. Pin ids are read back with MapScreen.poiIdAt at the
 * place's screen point, captured while the screen is still open. Each test's static last user
 * position is cleared after it.
 */
package com.zentatec.forevermapng.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.model.Address;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.PoiDetailsActivity;
import com.zentatec.forevermapng.ui.activity.RoutingActivity;
import com.zentatec.ngx.MapSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** Job 12: POI details, opened from the map popup. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTest {

    /**
     * lastUserPosition is static, so a fix set by one test would otherwise reach the next.
     */
    @After
    public void forgetPosition() {
        BaseActivity.lastUserPosition = null;
    }

    private static String text(PoiDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void searchResultDetailsShowItAndItsFavouriteAndRouteButtonsWork() {
        MapScreen screen = MapScreen.open();
        Location here = new Location("gps");
        // The fix has no coordinates, so distances are measured from 0,0. The cafe lies 0.0006°
        // east, about 67 m, and 0.0003° south, about 33 m, which gives the 75 m shown below.
        BaseActivity.lastUserPosition = here;
        Place cafe = MapScreen.place("Corner Cafe", 0.0006, -0.0003);
        // Type 13 is in the shipped categories, so the details show a category name and an icon
        // for it.
        cafe.setType(13);
        Address address = new Address();
        address.setStreet("Main Street");
        address.setNumber("5");
        address.setPostalCode("12345");
        address.setCity("Springfield");
        address.setCountry("Freedonia");
        cafe.setAddress(address);
        screen.activity.notifyReceivedSearchResults(new ArrayList<Place>(Collections.singletonList(cafe)));
        // Posted main-looper work runs here, so the search result is on the map before it is
        // tapped.
        MapScreen.idle(0);

        PoiDetailsActivity details = Robolectric.buildActivity(PoiDetailsActivity.class, screen.openDetailsOf(cafe)).setup().get();
        assertEquals("Corner Cafe", text(details, R.id.poi_name));
        assertEquals("Cafe", text(details, R.id.category_name));
        assertEquals(R.drawable.icon_cat_202,
                shadowOf(((ImageView) details.findViewById(R.id.poi_type_image)).getDrawable()).getCreatedFromResId());
        // The distance number carries a trailing space, and its unit is a separate view.
        assertEquals("75 ", text(details, R.id.poi_details_distance_measurement));
        assertEquals("m", text(details, R.id.poi_details_distance_unit));
        // The address is set out as street and number, then postal code and city, then country.
        assertEquals("Main Street 5", text(details, R.id.poi_details_address_textView));
        assertEquals("12345 Springfield", text(details, R.id.poi_details_town_textView));
        assertEquals("Freedonia", text(details, R.id.poi_details_country_textView));

        float[] xy = screen.screenOf(cafe);
        // The first click makes the cafe a favourite in the application and in the database, shows
        // the indicator, and redraws it with an id from the favourite range, 7 up to below
        // 50000000.
        details.findViewById(R.id.poi_details_favourite_button).performClick();
        assertTrue(screen.app.isFavorite(cafe));
        assertEquals("Corner Cafe", screen.app.getRecentFavoriteDAO().getItems(true).get(0).getPlace().getName());
        assertEquals(View.VISIBLE, details.findViewById(R.id.favorit_indicator).getVisibility());
        int favouriteId = screen.poiIdAt(xy);
        assertTrue(favouriteId >= 7 && favouriteId < 50000000);

        // A second click undoes all of it, and the point falls back to the search result, which
        // has the first search-result id, 50000000.
        details.findViewById(R.id.poi_details_favourite_button).performClick();
        assertFalse(screen.app.isFavorite(cafe));
        assertTrue(screen.app.getRecentFavoriteDAO().getItems(true).isEmpty());
        assertEquals(50000000, screen.poiIdAt(xy));

        // Show route closes the details and draws a red pin at a destination in the cafe's
        // location, possibly a different object, and a green pin at the start.
        details.findViewById(R.id.show_route_button).performClick();
        assertTrue(details.isFinishing());
        assertTrue(cafe.isInSameLocation(screen.app.getDestinationRoutingPlace()));
        assertEquals(MapSurfaceView.RED_PIN_ICON_ID, screen.poiIdAt(xy));
        assertEquals(MapSurfaceView.GREEN_PIN_ICON_ID, screen.poiIdAt(screen.screenOf(screen.app.getStartRoutingPlace())));
    }

    @Test
    public void aTypeWithoutACategoryStringHidesTheCategoryAlsoAfterAConfigurationChange() {
        MapScreen screen = MapScreen.open();
        // The row for type 70 is written straight into the database with a category and a texture.
        // The category line is still expected to be hidden, on first layout and again after
        // onConfigurationChanged.
        screen.app.getDAO().getDatabase().execSQL("INSERT INTO PlaceTypes (PlaceTypeId, Category, TextureId) VALUES (?, ?, ?)",
                new Object[] { 70, "Sport", 1202 });
        Place stadium = MapScreen.place("Stadium", 0.0006, -0.0003);
        stadium.setType(70);
        screen.activity.notifyReceivedSearchResults(new ArrayList<Place>(Collections.singletonList(stadium)));
        MapScreen.idle(0);

        PoiDetailsActivity details = Robolectric.buildActivity(PoiDetailsActivity.class, screen.openDetailsOf(stadium)).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.category_name).getVisibility());
        details.onConfigurationChanged(new Configuration(details.getResources().getConfiguration()));
        assertEquals(View.GONE, details.findViewById(R.id.category_name).getVisibility());
        assertEquals("Stadium", text(details, R.id.poi_name));
    }

    @Test
    public void fixPositionSetsAndClearsTheBluePinAndRemovePinRemovesTheGreyPin() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .removeProvider(LocationManager.GPS_PROVIDER);
        MapScreen screen = MapScreen.open();
        // The long press drops the grey temporary pin. Its popup's right edge starts the details,
        // built here from the next started intent.
        screen.longPress(200, 150);
        Place pin = screen.mapView.getTemporaryPlace();
        float[] xy = screen.screenOf(pin);
        screen.drawPopup();
        screen.tap(screen.popup.getBounds().right - 4, screen.popup.getBounds().centerY());
        PoiDetailsActivity details = Robolectric.buildActivity(PoiDetailsActivity.class,
                shadowOf(screen.activity).getNextStartedActivity()).setup().get();
        // A temporary pin's details offer both fixing the position and removing the pin.
        assertEquals(View.VISIBLE, details.findViewById(R.id.fix_position_button).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.remove_pin_from_map_button).getVisibility());

        // Fix position toggles: the first click makes the pin the user position place, drawn blue;
        // the second clears it, and the pin is grey again.
        details.findViewById(R.id.fix_position_button).performClick();
        assertSame(pin, screen.app.getUserPositionPlace());
        assertEquals(MapSurfaceView.BLUE_PIN_ICON_ID, screen.poiIdAt(xy));
        details.findViewById(R.id.fix_position_button).performClick();
        assertNull(screen.app.getUserPositionPlace());
        assertEquals(MapSurfaceView.GREY_PIN_ICON_ID, screen.poiIdAt(xy));

        details.findViewById(R.id.remove_pin_from_map_button).performClick();
        assertNull(screen.mapView.getTemporaryPlace());
        // the place whose details were shown stays on the map as a recent
        assertEquals(screen.app.getRecents().keySet().iterator().next().intValue(), screen.poiIdAt(xy));
    }

    @Test
    public void takeMeThereWithoutVoiceFilesAsksStartRouteHereShareAndTheRoutingResultCloses() {
        MapScreen screen = MapScreen.open();
        // Network connectivity is switched on and saved before the details open.
        screen.app.getApplicationPreferences().setPreference("networkConnectivityStatusEnabled", true);
        screen.app.getApplicationPreferences().savePreferences();
        Place bakery = MapScreen.place("Bakery", 0.0007, 0.0004);
        screen.app.putInFavorites(RecentFavoriteItem.getFromPOI(bakery, true));
        // The favourite is drawn before openDetailsOf taps it, so the tap hits it.
        screen.mapView.drawAllFavorites();
        PoiDetailsActivity details = Robolectric.buildActivity(PoiDetailsActivity.class, screen.openDetailsOf(bakery)).setup().get();

        // Take me there shows a dialog first and does not set a destination yet.
        details.findViewById(R.id.take_me_there_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(screen.app.getDestinationRoutingPlace());

        details.findViewById(R.id.poi_details_share_button).performClick();
        // Share starts a chooser wrapping an intent whose text begins with the place name.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Bakery"));

        // Start route here sets the bakery as the start and opens RoutingActivity; an OK result
        // from it finishes the details.
        details.findViewById(R.id.start_route_here_button).performClick();
        assertSame(bakery, screen.app.getStartRoutingPlace());
        Intent routing = shadowOf(details).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), routing.getComponent().getClassName());
        shadowOf(details).receiveResult(routing, Activity.RESULT_OK, null);
        assertTrue(details.isFinishing());
    }
}
