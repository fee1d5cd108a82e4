/*
 * Drives the map view through MapScreen with taps, double taps and long presses, then checks the
 * popup, the tapped place, the routing places, the zoom and the scale bar. Places are stored in
 * the application before MapScreen.open, and popup buttons are reached by drawing one popup frame
 * so its bounds exist, then tapping 4 px inside its left or right edge. MapScreen resets poiTapped
 * and the navigation flags, and the static last user position is cleared in a finally block.
 */
package com.zentatec.forevermapng.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.PoiDetailsActivity;
import com.zentatec.forevermapng.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapng.util.ComputingDistance;
import com.zentatec.forevermapng.util.ScaleControls;
import com.zentatec.ngx.MapSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: gestures on the map view. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void tappedFavouriteShowsItsPopupWhichOpensPoiDetailsAndEmptyMapHidesIt() {
        Place home = MapScreen.place("Home", 0.0004, 0.0002);
        ((ForeverMapApplication) RuntimeEnvironment.getApplication()).putInFavorites(RecentFavoriteItem.getFromPOI(home, true));
        MapScreen screen = MapScreen.open();

        float[] xy = screen.screenOf(home);
        screen.tap(xy);
        assertEquals(View.VISIBLE, screen.popup.getVisibility());
        assertSame(home, MapWorkflowActivity.poiTapped);

        // The popup's bounds only exist after it is drawn; a tap 4 px inside the right edge opens
        // the details screen.
        screen.drawPopup();
        RectF box = screen.popup.getBounds();
        screen.tap(box.right - 4, box.centerY());
        Intent details = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
        // No last user position is set in this test, and the details intent then carries -1 as its
        // distance.
        assertEquals(-1.0, details.getDoubleExtra("distance", 0), 0);

        // A tap 150 px below the favourite hits no place, which hides the popup.
        screen.tap(xy[0], xy[1] + 150);
        assertEquals(View.GONE, screen.popup.getVisibility());
    }

    @Test
    public void popupNavigateIconAsksTheEngineForTheRouteFromThePosition() {
        Place museum = MapScreen.place("Museum", -0.0008, 0.0006);
        ForeverMapApplication app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        app.putInFavorites(RecentFavoriteItem.getFromPOI(museum, true));
        MapScreen screen = MapScreen.open();
        // The fix has no coordinates set, so the route starts at longitude 0, as checked below.
        BaseActivity.lastUserPosition = new Location("gps");
        try {
            screen.tap(screen.screenOf(museum));
            screen.drawPopup();
            RectF box = screen.popup.getBounds();
            // The left edge of the popup is the navigate icon. It sets the destination, asks for
            // navigation to start, draws the destination with the red pin and hides the popup.
            screen.tap(box.left + 4, box.centerY());
            assertSame(museum, app.getDestinationRoutingPlace());
            assertEquals(0, app.getStartRoutingPlace().getLongitude(), 0);
            assertTrue(NavigationWorkflow.SHOULD_START_NAVIGATION);
            assertEquals(MapSurfaceView.RED_PIN_ICON_ID, screen.poiIdAt(screen.screenOf(museum)));
            assertEquals(View.GONE, screen.popup.getVisibility());
        } finally {
            // lastUserPosition is static, so it is cleared even when an assertion fails.
            BaseActivity.lastUserPosition = null;
        }
    }

    @Test
    public void doubleTapZoomsInAndTheScaleFollows() {
        MapScreen screen = MapScreen.open();
        ScaleControls scale = new ScaleControls(screen.app);
        float zoom = screen.mapView.getZoomLevel();
        String label = scale.getDistanceText();
        assertBarIsTheLabelsDistance(screen, scale);

        screen.doubleTap(100, 100);
        // A double tap raises the zoom level by exactly 1.5, and the scale label changes to a new
        // distance.
        assertEquals(zoom + 1.5f, screen.mapView.getZoomLevel(), 0.001f);
        assertBarIsTheLabelsDistance(screen, scale);
        assertNotEquals(label, scale.getDistanceText());
        // ScaleView draws its label (13 dp text) above its bar (15 px from the bottom)
        View scaleView = screen.activity.findViewById(R.id.scale_view);
        assertTrue(scaleView.getHeight() >= 15 + 13 * scaleView.getResources().getDisplayMetrics().density);
    }

    /** The bar's length in pixels is the distance in its label, measured on the map along one row. */
    private static void assertBarIsTheLabelsDistance(MapScreen screen, ScaleControls scale) {
        // The label reads "<number> <metres label>", so splitting on a space gives the number and
        // then the unit. Metres between screen x 100 and 300 on row 300 give pixels per metre.
        // Example: 200 px spanning 100 m gives 2 px/m, so a "50 m" label needs a bar of 100 px,
        // allowed from 97 to 103 px.
        double bar = scale.getScaleSize();
        String[] label = scale.getDistanceText().split(" ");
        assertEquals(screen.activity.getString(R.string.meters_label), label[1]);
        double[] a = screen.mapView.ScreenToGPS(100, 300);
        double[] b = screen.mapView.ScreenToGPS(300, 300);
        double pixelsPerMetre = 200 / ComputingDistance.distanceBetween(a[0], a[1], b[0], b[1]);
        assertEquals(Double.parseDouble(label[0]) * pixelsPerMetre, bar, 0.03 * bar);
    }

    @Test
    public void longPressDropsTheGreyPinWithItsPopup() {
        MapScreen screen = MapScreen.open();
        // A long press of 1000 ms at (120, 300) drops a temporary place, selects it and shows its
        // popup.
        screen.longPress(120, 300);
        Place pin = screen.mapView.getTemporaryPlace();
        assertNotNull(pin);
        assertSame(pin, MapWorkflowActivity.poiTapped);
        assertEquals(View.VISIBLE, screen.popup.getVisibility());

        // A tap 60 px below the pin hides the popup, but the temporary place stays and tapping it
        // again selects the same object.
        screen.tap(120, 360);
        assertEquals(View.GONE, screen.popup.getVisibility());
        screen.tap(screen.screenOf(pin));
        assertSame(pin, MapWorkflowActivity.poiTapped);
    }
}
