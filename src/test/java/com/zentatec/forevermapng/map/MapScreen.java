package com.zentatec.forevermapng.map;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.custom.view.OverlayItem;
import com.zentatec.forevermapng.ui.navigation.NavigationWorkflow;
import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.MapSurfaceView;

import org.robolectric.Robolectric;

import java.time.Duration;

/** The map screen under test: started, its surface "created" as the GL thread would, driven by touches. */
final class MapScreen {

    final MapWorkflowActivity activity;
    final MapSurfaceView mapView;
    final OverlayItem popup;
    final ForeverMapApplication app;

    private MapScreen() {
        NavigationWorkflow.NAVIGATION_MODE = NavigationWorkflow.PRE_NAVIGATION_MODE = NavigationWorkflow.PANNING_MODE = false;
        NavigationWorkflow.OVERVIEW_MODE = NavigationWorkflow.TAPPING_MODE = NavigationWorkflow.SHOULD_START_NAVIGATION = false;
        MapWorkflowActivity.poiTapped = null;
        activity = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        mapView = (MapSurfaceView) activity.findViewById(R.id.map_surface_view);
        popup = (OverlayItem) activity.findViewById(R.id.map_popup);
        app = (ForeverMapApplication) activity.getApplication();
        // the engine keeps its state for the whole JVM: start each screen from the same view (zoom 17:
        // transform scales by 2^levels)
        MapRenderer renderer = mapView.getMapRenderer();
        renderer.transform(0, 0, (float) Math.pow(2, 17 - renderer.getzoom()), 0);
        renderer.setangle(0);
        renderer.centeronuserposition(0, 0);
    }

    /** Opens the map screen and creates its surface (what the GL thread does on a device). */
    static MapScreen open() {
        MapScreen screen = new MapScreen();
        screen.mapView.getMapRenderer().onSurfaceCreated(null, null);
        idle(0);
        return screen;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Place place(String name, double lon, double lat) {
        Place p = new Place();
        p.setName(name);
        p.setLongitude(lon);
        p.setLatitude(lat);
        p.addMercatorCoordinates(null);
        return p;
    }

    float[] screenOf(Place p) {
        double[] s = mapView.GPSToScreen(p.getLongitude(), p.getLatitude());
        return new float[]{(float) s[0], (float) s[1]};
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mapView.onTouchEvent(e);
        e.recycle();
    }

    /** A finger down and up; the single tap is confirmed once the double-tap time has passed. */
    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    void tap(float[] xy) {
        tap(xy[0], xy[1]);
    }

    void doubleTap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle(100);
        down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    void longPress(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(1000);
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /** The custom POI id the engine hits at the point, or -2 for none. */
    int poiIdAt(float[] xy) {
        java.nio.ByteBuffer answer = java.nio.ByteBuffer.wrap(mapView.getMapRenderer().getpoi(xy[0], xy[1]))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return answer.getInt() == -1 ? answer.getInt() : -2;
    }

    /** Taps the place, then its popup; answers the intent of the screen that opens. */
    android.content.Intent openDetailsOf(Place place) {
        tap(screenOf(place));
        drawPopup();
        tap(popup.getBounds().right - 4, popup.getBounds().centerY());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** One frame of the popup: its bounds, which its hit tests use, come from drawing. */
    void drawPopup() {
        popup.draw(new Canvas(Bitmap.createBitmap(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888)));
    }
}
