package com.zentatec.forevermapng.map;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentatec.forevermapng.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** Job 23: the renderer's frame applies a drag, the popup follows and the view is kept. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    @Test
    public void frameAppliesTheDragMovesThePopupAndSavesTheView() {
        MapScreen screen = MapScreen.open();
        Place pier = MapScreen.place("Pier", 0.0002, 0.0001);
        screen.activity.notifyTapOnPOI(pier, false, false, false);
        float[] before = screen.screenOf(pier);
        screen.drawPopup();
        float boxLeft = screen.popup.getBounds().left;

        long down = SystemClock.uptimeMillis();
        float[] xs = {100, 110, 130, 160};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            screen.mapView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs[i], 200, 0));
            MapScreen.idle(10);
        }
        // the frame the drag asked for, drawn before the finger lifts
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        screen.mapView.getMapRenderer().onDrawFrame(gl);
        MapScreen.idle(200);
        screen.mapView.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 200, 0));
        MapScreen.idle(0);

        assertEquals(before[0] + 60, screen.screenOf(pier)[0], 0.5);
        screen.drawPopup();
        assertEquals(boxLeft + 60, screen.popup.getBounds().left, 0.5);
        assertEquals((float) screen.mapView.getBoundingBox()[0], screen.app.getApplicationPreferences().getFloatPreference("xMinBoundingBox"), 0);
    }
}
