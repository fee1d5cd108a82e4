/*
 * Checks that gestures on the map view take effect when the renderer draws a frame: a pinch, a
 * two-finger turn, and a one-finger drag with a popup open. onDrawFrame gets a GL10 proxy whose
 * every method returns null. After each frame the test reads the view back through GPSToScreen,
 * the zoom level, the popup bounds and the saved preferences. The drag must move the place and the
 * popup by the same 60 px.
 */
package com.zentatec.forevermapng.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** Job 23: the renderer's frame applies a drag, the popup follows and the view is kept. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    /**
     * Both pointers share the gesture's down time, and the second gets id 1 so it can be told
     * apart from the first. The x and y precision are 1.
     */
    private static MotionEvent twoFingers(long down, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndTwoFingersTurnTheMapWhenTurningIsOn() {
        // Turning is switched on and saved before the screen opens; the rotation half of this test
        // relies on it.
        ApplicationPreferences preferences = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        preferences.setPreference("turnableMap", true);
        preferences.savePreferences();
        MapScreen screen = MapScreen.open();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        float zoom = screen.mapView.getZoomLevel();
        long down = SystemClock.uptimeMillis();
        screen.mapView.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // ACTION_POINTER_DOWN, with pointer index 1 shifted into its index bits, reports the
        // second finger going down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        screen.mapView.onTouchEvent(twoFingers(down, pointerDown, 100, 200, 220, 200));
        // Each move spreads both fingers by 20 px, so their gap grows from 120 px to 360 px over
        // six moves, three times the start.
        for (int i = 1; i <= 6; i++) {
            MapScreen.idle(20);
            screen.mapView.onTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 100 - 20 * i, 200, 220 + 20 * i, 200));
        }
        // The zoom is only checked after a frame has been drawn.
        screen.mapView.getMapRenderer().onDrawFrame(gl);
        assertTrue(screen.mapView.getZoomLevel() > zoom + 0.5f);

        // the fingers turn from upright by 30 degrees (the first upright move only sets the start angle)
        for (int deg = 0; deg <= 30; deg += 10) {
            // The fingers stay 280 px apart around (160, 200). At 0° they are upright, with dx 0
            // and dy 140; at 30° dx is -70 and dy is about 121.
            double a = Math.toRadians(90 + deg);
            float dx = (float) (140 * Math.cos(a));
            float dy = (float) (140 * Math.sin(a));
            MapScreen.idle(20);
            screen.mapView.onTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 160 + dx, 200 + dy, 160 - dx, 200 - dy));
        }
        screen.mapView.getMapRenderer().onDrawFrame(gl);
        // the map turned to 330: north now shows 30 degrees right of up
        double[] origin = screen.mapView.GPSToScreen(0, 0);
        double[] north = screen.mapView.GPSToScreen(0, 0.001);
        assertEquals(30, Math.toDegrees(Math.atan2(north[0] - origin[0], origin[1] - north[1])), 0.5);
    }

    @Test
    public void frameAppliesTheDragMovesThePopupAndSavesTheView() {
        MapScreen screen = MapScreen.open();
        Place pier = MapScreen.place("Pier", 0.0002, 0.0001);
        // The popup for the pier is shown without a tap, so the drag below has a popup to move.
        screen.activity.notifyTapOnPOI(pier, false, false, false);
        float[] before = screen.screenOf(pier);
        screen.drawPopup();
        float boxLeft = screen.popup.getBounds().left;

        long down = SystemClock.uptimeMillis();
        // The finger goes down at x 100 and moves to 110, 130 and 160 along row 200: 60 px to the
        // right in all.
        float[] xs = {100, 110, 130, 160};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            screen.mapView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[i], 200, 0));
            MapScreen.idle(10);
        }
        // the frame the drag asked for, drawn before the finger lifts
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        screen.mapView.getMapRenderer().onDrawFrame(gl);
        // The finger lifts after 200 ms, and idle(0) then runs whatever the lift posted.
        MapScreen.idle(200);
        screen.mapView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 200, 0));
        MapScreen.idle(0);

        // The pier and the popup both moved 60 px right, so the popup follows the map.
        assertEquals(before[0] + 60, screen.screenOf(pier)[0], 0.5);
        screen.drawPopup();
        assertEquals(boxLeft + 60, screen.popup.getBounds().left, 0.5);
        // The view's smallest x of the bounding box is saved to the preferences as
        // xMinBoundingBox.
        assertEquals((float) screen.mapView.getBoundingBox()[0], screen.app.getApplicationPreferences().getFloatPreference("xMinBoundingBox"), 0);
    }
}
