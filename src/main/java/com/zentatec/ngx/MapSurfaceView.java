/*
 * Hosts an OpenGL map inside an Android view and hands almost every map operation to a single
 * MapRenderer, calling requestRender after visible changes because frames are only drawn on
 * request. Touch input goes to a scale detector, a gesture detector and the renderer. The gestures
 * give pinch zoom, dragging, double-tap notification, long-press pin drops with reverse geocoding,
 * and single taps that are resolved against the popup, the user position, clusters and single POIs
 * through byte streams read from the renderer. Favorites, search results, recents and pins are
 * drawn as custom POIs keyed by id; the id range picks the styling, and the lower id wins when
 * several share a Mercator position. Renderer callbacks are relayed to a MapSurfaceListener and a
 * NavigationListener, and static NavigationWorkflow flags change how gestures behave during
 * navigation.
 */
package com.zentatec.ngx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.map.MapSurfaceListener;
import com.zentatec.forevermapng.map.MultisampleConfigChooser;
import com.zentatec.forevermapng.map.NameBrowserSearchResultsListener;
import com.zentatec.forevermapng.map.NavigationListener;
import com.zentatec.forevermapng.model.Address;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.PlaceType;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.GeneralListActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.custom.view.OverlayItem;
import com.zentatec.forevermapng.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.NetworkUtils;
import com.zentatec.forevermapng.util.StreamReader;
import com.zentatec.forevermapng.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Also serves as its own EGL config chooser; the constructor installs it only for the device
 * identities it checks.
 */
public class MapSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener,
        GLSurfaceView.EGLConfigChooser {

    /**
     * Map texture used whenever a place's type has no PlaceType entry, so such markers still get
     * an icon instead of a missing texture.
     */
    public static final int GENERIC_TYPE = 1210;
    /**
     * Custom POI id of the GPS point marker; startNavigation deletes it because navigation draws
     * the position itself.
     */
    public static byte GPS_BLUE_POINT_ICON_ID = 4;
    public static byte DEFAULT_ZOOM_LEVEL = 17;
    public static byte MINIMUM_ZOOM_LEVEL = 19;

    public static byte MAXIMUM_ZOOM_LEVEl = 2;
    /**
     * Icon type passed to the renderer for the grey pin dropped by a long press or by
     * drawTemporaryPlace.
     */
    public static byte GREY_PIN_TYPE = 32;
    public static byte BLUE_PIN_TYPE = 33;
    /**
     * Icon type for search result markers, both in batches (drawSearchResultsOnMap) and singly
     * (drawPlaceWithId).
     */
    public static byte ADDRESS_ICON_TYPE = 31;

    /**
     * Icon type for recent places; their map texture and zoom level still come from each place.
     */
    public static byte RECENT_ICON_TYPE = 30;

    /**
     * Icon type for favorite markers; favorites pass 0 as map texture, so only this icon and the
     * cluster texture tell them apart.
     */
    public static byte FAVORITES_ICON_TYPE = 29;

    /**
     * ids of the types of the pins
     */
    public static byte START_PIN_TYPE = 38;
    /**
     * Icon type of the destination pin drawn by drawDestinationPoint under the RED_PIN_ICON_ID id.
     */
    public static byte DESTINATION_PIN_TYPE = 39;

    /**
     * The pin icon ids 0 to 3 double as custom POI ids. Because they are below 7,
     * drawBackStrongestPoiAtSamePosition ignores them, and onSingleTapConfirmed maps a tapped id
     * back to the start, destination, blue or grey place.
     */
    public static byte GREEN_PIN_ICON_ID = 0;
    public static byte RED_PIN_ICON_ID = 1;

    public static byte BLUE_PIN_ICON_ID = 2;
    public static byte GREY_PIN_ICON_ID = 3;

    /**
     * Colour strings handed unchanged to the renderer; white is used for favorites and search
     * results, blue for recents and pins.
     */
    public static String WHITE_COLOR = "FFFFFFFF";
    public static String BLUE_COLOR = "33b5e5";

    /**
     * Zoom level given to favorites, search results and pins so that they show at every zoom;
     * recents use their place's own zoom level instead.
     */
    public static byte ZOOM_LEVEL_INDEPENDENT_MARKERS = 5;

    /**
     * Cluster textures per marker family: favorites, recents and search results each get their own
     * texture when the renderer groups them.
     */
    public static byte FAVORITE_CLUSTER_TEXTURE_ID = 40;

    public static byte RECENT_CLUSTER_TEXTURE_ID = 41;

    public static byte SEARCH_RESULTS_CLUSTER_TEXTURE_ID = 43;
    /**
     * Used in the case of real navigation
     */
    private static byte REAL_NAVIGATION_TYPE = 0;
    private static final byte FILE_NAVIGATION_TYPE = 1;
    private static byte SIMULATION_NAVIGATION_TYPE = 2;
    private static final byte GPS_BLUE_POINT_TYPE = 46;
    private static final byte NAVIGATION_DESTINATION_FLAG_TYPE = 47;
    /**
     * Result caps set through setsearchmaxresultnumber at the start of every search entry point,
     * because the cap set by the previous search would otherwise still apply.
     */
    private static final int MAX_SEARCH_RESULTS = 21;
    private static final int MAX_CATEGORY_SEARCH_RESULTS = 65000;
    private static final int MAX_ADDRESS_SEARCH_RESULTS = 10;
    /**
     * Maximum number of custom POIs sent to the renderer in one call
     */
    private static final int CHUNK_SIZE = 450;
    /**
     * Created once in the constructor; every native map call in this class goes through it.
     */
    private final MapRenderer mapRenderer;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Place type id to PlaceType, loaded once at construction and used by drawPlaceWithId to
     * choose map textures.
     */
    private final HashMap<Integer, PlaceType> placeTypes;
    public Context context;
    /**
     * Armed on ACTION_DOWN and cleared by a second pointer or after a long press has fired, so a
     * touch sequence yields at most one long press.
     */
    private boolean canLongTap;
    private MapSurfaceListener mapSurfaceListener;
    private NavigationListener navigationListener;
    /**
     * The listener fired when the name browser search result is neaded from code
     */
    private NameBrowserSearchResultsListener searchListener;

    private Thread dayNightCheckThread;
    private ApplicationPreferences preferences;
    /**
     * Stays null when the fixed chooser of this class or the default chooser is used, and is
     * passed to MapRenderer either way.
     */
    private MultisampleConfigChooser mConfigChooser;
    private float mLastSpan = 0;
    /**
     * Extra scale offset used on one device model: reset to 0.05 when a pinch begins and reduced
     * by 0.003 on each scale event.
     */
    private float mScaleCounter;
    /**
     * saving that time when last non-tap touch event occurs
     */
    private long mLastNonTapTouchEventTimeNS = 0;
    private ForeverMapApplication mapApp;
    /**
     * Popup overlay shown over the map; long press and single tap read and change it, so
     * setMapPopup must run before those gestures arrive.
     */
    private OverlayItem mapPopup;
    /**
     * Lazily loaded type-to-priority map, filled on the first cluster read and then reused for
     * every cluster tap.
     */
    private HashMap<Integer, Integer> allPrios;
    /**
     * Place behind the grey pin. A long press or drawTemporaryPlace sets it,
     * updateAfterReverseGeocoding replaces it with the geocoded place, and showCustomPois redraws
     * its pin.
     */
    private Place temporaryPlace;

    public MapSurfaceView(Context con, AttributeSet attrs) {
        super(con, attrs);
        context = con;
        // The display's full width and height, not the view's, become the renderer's initial
        // viewport size.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final float density = con.getResources().getDisplayMetrics().density;
        mapApp = (ForeverMapApplication) con.getApplicationContext();
        placeTypes = mapApp.getPlaceTypesDAO().getAllPlaceType();
        preferences = mapApp.getApplicationPreferences();
        String manufacturer = Build.MANUFACTURER;

        // With any style preference other than the one tested, the EGL chooser is set here: this
        // class's fixed RGB888 chooser on the manufacturer and model checked, the multisample
        // chooser elsewhere. With that style the default GLSurfaceView chooser is kept and
        // mConfigChooser stays null.
        if (!preferences.getStringPreference("deviceTypeChoosen").equals("stylesnglow.json")) {
            if (manufacturer.equals("samsung") || Build.MODEL.equals("Nexus 4")) {
                setEGLConfigChooser(this);
            } else {
                mConfigChooser = new MultisampleConfigChooser();
                setEGLConfigChooser(mConfigChooser);
            }
        }

        Logging.writeLog("MapSurfaceView", "Map chunks download url http://cache.mapdata.example/ngxmaps/v8_1/", 3);

        // The renderer gets the file paths, screen density as scale, the display size, this view
        // for callbacks, the optional chooser, the cache limit and the online state; the online
        // check casts context to Activity, so the view must be inflated in one.
        mapRenderer = new MapRenderer(ForeverMapUtils.getCommonFilesPath(con), ForeverMapUtils.getStylesFilesPath(con),
                ForeverMapUtils.getFirstMapsFolderPath(con),
                density, // scale
                display.getWidth(), display.getHeight(), this, mConfigChooser, ForeverMapUtils.getMapDataCacheLimit(con),
                NetworkUtils.isApplicationInOnlineStatus
                        ((Activity) context)

        );
        // GLSurfaceView requires the config chooser to be set before setRenderer, which is why the
        // chooser choice comes first.
        setRenderer(mapRenderer);
        // In this mode a frame is drawn only on requestRender, which is why most mutating methods
        // below end with that call.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Map rotation is enabled from the saved preference right after the renderer exists.
        mapRenderer.activateRotateMap(preferences.getBooleanPreference("turnableMap"));
        // Gesture callbacks go to the inner GestureDetectorListener; scale callbacks go to this
        // class's onScale methods.
        mGestureDetector = new GestureDetector(con, new GestureDetectorListener(), null, false);
        mScaleDetector = new ScaleGestureDetector(con, this);
    }

    /**
     * Chooses an RGB888 configuration with a 16 bit depth buffer
     */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Requests 8 bits for each colour channel and a 16-bit depth buffer, leaves alpha and
        // stencil unspecified, and takes only the first config EGL returns.
        int[] attribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] result = new int[1];
        egl.eglChooseConfig(display, attribs, configs, 1, result);
        return configs[0];
    }

    /**
     * Every event reaches the scale detector, the gesture detector and the renderer in that order,
     * and their results are ignored. Returning true keeps the rest of the gesture coming to this
     * view.
     */
    public boolean onTouchEvent(MotionEvent e) {
        // a multi-touch gesture cancels the long tap
        if (canLongTap && e.getPointerCount() > 1) {

            canLongTap = false;
        }

        // A new first finger re-arms the long press; the multi-touch check above cannot undo it
        // for this event, since a down event has a single pointer.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            canLongTap = true;
        }

        mScaleDetector.onTouchEvent(e);
        mGestureDetector.onTouchEvent(e);
        mapRenderer.onTouchEvent(e);
        return true;
    }

    /**
     * May be called off the UI thread, so the text view update is posted with runOnUiThread; each
     * enabled debug preference adds one segment.
     */
    public void updateDebugInfo(final double frameTime, final float zoom_level, double time_since_last_notification) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                StringBuilder debugInfo = new StringBuilder();
                TextView debugInfoTV = (TextView) ((Activity) context).findViewById(R.id.debugging_info);
                if (preferences.getBooleanPreference("showDebugFPSInfo")) {
                    // frameTime is inverted into frames per second, for example 0.025 gives 40.0.
                    // A zero frame time shows a fixed 60 instead of the infinite value the
                    // division would give.
                    if (frameTime != 0) {
                        debugInfo.append(" FPS: ").append(StringUtils.roundDecimals(1 / frameTime, 2)).append(" ");
                    } else {
                        debugInfo.append(" FPS: ").append(60);
                    }

                }

                if (preferences.getBooleanPreference("showDebugZoomInfo")) {
                    // The #.00 pattern always prints two decimals and drops a leading zero, so
                    // 15.5 shows as 15.50 and 0.5 as .50.
                    DecimalFormat df = new DecimalFormat("#.00");
                    debugInfo.append(" Zoom level: ").append(df.format(zoom_level)).append("\n");
                }

                if (preferences.getBooleanPreference("showDebugPositionInfo")) {
                    DecimalFormat df = new DecimalFormat("#.000000");
                    // Asks for the unmatched position with coordinates only, so the array holds
                    // two values.
                    double[] screenCenterCoord = getCurrentPositionFromNavigation(false, true);
                    // the engine has no position before the first fix
                    if (screenCenterCoord != null) {
                        debugInfo.append(" Lat: ").append(df.format(screenCenterCoord[0])).append("\n");
                        debugInfo.append(" Lon: ").append(df.format(screenCenterCoord[1])).append("\n");
                    }
                }

                if (preferences.getBooleanPreference("showDebugAccuracyInfo")) {
                    debugInfo.append(" Accuracy: " + BaseActivity.currentAccuracy);
                }

                // Set even when no preference is enabled, which empties the view.
                debugInfoTV.setText(debugInfo.toString());
            }
        });

    }

    public float getZoomLevel() {
        return mapRenderer.getzoom();
    }

    /**
     * The new zoom is set on the renderer, then a frame is requested because the surface renders
     * only when dirty.
     */
    public void setZoom(float zoom_level) {
        mapRenderer.setzoom(zoom_level);
        requestRender();
    }

    /**
     * These notify methods relay renderer callbacks to the surface listener; each one dereferences
     * it, so setMapSurfaceListener must be called before the surface is created.
     */
    public void notifySurfaceCreated() {
        mapSurfaceListener.notifySurfaceCreated();
    }

    public void notifyScreenOrientationChanged() {
        mapSurfaceListener.notifyScreenOrientationChanged();
    }

    public void notifyActionZoom() {
        mapSurfaceListener.notifyActionZoom();
    }

    public void notifyActionPann(float dX, float dY, boolean panWithoutZoom) {
        mapSurfaceListener.notifyActionPan(dX, dY, panWithoutZoom);
    }

    public void setMapSurfaceListener(MapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    public MapSurfaceListener getMapSurfaceListener() {
        return this.mapSurfaceListener;
    }

    public void notifyActionDoubleTap(float x, float y) {
        mapSurfaceListener.notifyDoubleTap(x, y);
    }

    /**
     * Handles the tap on a cluster: notifies the surface listener
     */
    public void notifyTapOnCluster(ArrayList<Place> clusterPois) {
        mapSurfaceListener.notifyTapOnCluster(clusterPois);
    }

    /**
     * Handles the tap on a poi: notifies the surface listener
     */
    public void notifyTapOnPOI(Place poi, boolean isDuplicateElem) {
        // In onboard address browser mode only places that are among the current search results go
        // through; outside that mode every tapped place is passed on.
        ForeverMapApplication currentApp = (ForeverMapApplication) context.getApplicationContext();
        if (!currentApp.isInOnboardAddressBrowserMode() || (currentApp.getSearchResults().values()
                .contains(poi))) {
            // The listener receives isDuplicateElem in the third position and false for the other
            // two flags.
            mapSurfaceListener.notifyTapOnPOI(poi, false, isDuplicateElem, false);
        }
    }

    /**
     * Converts GPS coordinates to screen coordinates
     *
     * @param x the longitude
     * @param y the latitude
     * @return the screen coordinates
     */
    public double[] GPSToScreen(double x, double y) {
        return mapRenderer.gpstoscreen(x, y);
    }

    /**
     * Returns longitude first and latitude second, as getViewportCenter reads it.
     */
    public double[] ScreenToGPS(double x, double y) {
        return mapRenderer.screentogps(x, y);
    }

    /**
     * Longitude is the first argument here; reportNewGPSPosition takes latitude first.
     */
    public void centerMapOnUserPosition(double longitude, double latitude) {
        mapRenderer.centeronuserposition(longitude, latitude);
        requestRender();
    }

    /**
     * method which returns the latitude and the longitude for the viewport center
     *
     * @return location of the viewport center
     */
    public Place getViewportCenter() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Place center = new Place();
        // Integer halves of the display size, for example 1080 by 1920 gives the screen point 540,
        // 960.
        double[] lonLat = ScreenToGPS(display.getWidth() / 2, display.getHeight() / 2);
        center.setLongitude(lonLat[0]);
        center.setLatitude(lonLat[1]);
        // Mercator coordinates are derived from the longitude and latitude just set, so those two
        // must be set first.
        center.addMercatorCoordinates((ForeverMapApplication) context.getApplicationContext());
        return center;
    }

    public void updateAfterReverseGeocoding(Place place) {
        ForeverMapApplication currentApp = (ForeverMapApplication) context.getApplicationContext();

        // temporaryPlace must already be set, normally by the long press that started geocoding.
        // The geocoded place takes the pressed coordinates, so the pin stays where the user
        // pressed and not at the address's own point.
        place.setLatitude(temporaryPlace.getLatitude());
        place.setLongitude(temporaryPlace.getLongitude());
        temporaryPlace = place;
        temporaryPlace.addMercatorCoordinates(currentApp);
        temporaryPlace.setZoomLevel(currentApp);
        // The pin is redrawn at the freshly computed Mercator position, and the place is then
        // reported as a tapped POI with the duplicate flag set.
        drawGreyPinOnMap(GREY_PIN_ICON_ID, temporaryPlace.getMercatorX(), temporaryPlace.getMercatorY());
        this.requestRender();
        notifyTapOnPOI(temporaryPlace, true);
    }

    public void setMapHeading(float heading, boolean relativeToNorth) {
        mapRenderer.setheading(heading, relativeToNorth);
        requestRender();
    }

    /**
     * This method sets the speed limit in city.
     *
     * @param speed
     */
    public void setSpeedLimitInCity(double speed) {
        mapRenderer.setspeedlimitincity(speed);
    }

    /**
     * This method sets the speed limit outside of city.
     *
     * @param speed
     */
    public void setSpeedLimitOutsideCity(double speed) {
        mapRenderer.setspeedlimitoutsidecity(speed);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * This method returns the map renderer, used to work with the elements from native part
     *
     * @return the map renderer
     */
    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /**
     * Search results pass through here: each item gets the zoom-independent level, the search
     * cluster texture and a 16 by 16 size, then goes through the same filtering and chunking as
     * favorites and recents.
     */
    public void addCustomPois(int[] ids, double[] mercatorXs, double[] mercatorYs, int[] textureIDs,
                              int[] mapTextureIDs, String[] colors, int[] layers, int[] priorities) {
        // for the search results, we use a specific zoom level 5 -> the icons will be drawn always
        int[] zoomLevel = new int[ids.length];
        int[] dummyTextureIDs = new int[ids.length];
        int[] widths = new int[ids.length];
        int[] heights = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            zoomLevel[i] = ZOOM_LEVEL_INDEPENDENT_MARKERS;
            dummyTextureIDs[i] = SEARCH_RESULTS_CLUSTER_TEXTURE_ID;
            widths[i] = 16;
            heights[i] = 16;
        }
        splitAndAddCustomPois(ids, mercatorXs, mercatorYs, textureIDs, mapTextureIDs, dummyTextureIDs, colors, layers, priorities,
                zoomLevel, widths, heights);
        this.requestRender();
    }

    /**
     * Deletes all custom pois drawn at the given position
     *
     * @param id        - the poi id
     * @param mercatorX - the poi position x
     * @param mercatorY - the poi position y
     */
    private void deleteWeakerCustomPoisAtPosition(int id, double mercatorX, double mercatorY) {
        // Removes from the renderer every custom POI id that the application lists at this
        // Mercator position; the application's own lists are not changed here, and a null list
        // means nothing is registered there.
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) getContext()).getApplication();
        List<Integer> idsAtSamePos = mapApp.getCustomPoiIdsForPosition(mercatorX, mercatorY);
        if (idsAtSamePos != null) {
            for (int poiId : idsAtSamePos) {
                mapRenderer.deletecustompoi(poiId);
            }
        }
    }

    /**
     * Puts back the place with the next highest priority at a position, if any
     *
     * @param id
     */
    private void drawBackStrongestPoiAtSamePosition(int id) {
        // Ids under 7 are the fixed pin ids, and 100000000 and above is the recents range used by
        // drawPlaceWithId.
        if (id < 7 || id >= 100000000) {
            return;// this method applies only to favorites and search results
        }
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) getContext()).getApplication();
        // The deleted id must still resolve to a place, since its position is read right away.
        Place deletedPlace = mapApp.getPlaceForId(id);
        List<Integer> idsAtSamePos = mapApp.getCustomPoiIdsForPosition(deletedPlace.getMercatorX(), deletedPlace.getMercatorY());
        // Index 0 is treated as the strongest id at the spot. If the deleted id was the head, the
        // runner-up is drawn; otherwise the head is redrawn. Example: with 12 and 60000005 listed
        // and 12 deleted, 60000005 is drawn.
        if (idsAtSamePos != null && !idsAtSamePos.isEmpty()) {//draw the current strongest object
            if (id == idsAtSamePos.get(0)) {
                if (idsAtSamePos.size() > 1) {
                    drawPlaceWithId(idsAtSamePos.get(1));
                }
            } else {
                drawPlaceWithId(idsAtSamePos.get(0));
            }
        }
    }

    /**
     * Draws one known place with the styling its id range implies: 7 to under 50000000 as a
     * favorite, 50000000 to under 100000000 as a search result, 100000000 and above as a recent.
     * Lower ids, and ids with no place, draw nothing.
     */
    public void drawPlaceWithId(int id) {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) getContext()).getApplication();

        // Unknown ids are ignored, so callers may pass ids whose place was already removed.
        if (mapApp.getPlaceForId(id) == null) {
            return;
        }
        Place placeToDraw = mapApp.getPlaceForId(id);
        if (id >= 7 && id < 50000000) {
            // Arguments follow the batch array order: icon type, map texture, cluster texture,
            // colour, layer, group, zoom, width, height. A favorite gets layer 1, group 1 and 16
            // by 16.
            mapRenderer.addcustompoi(id, placeToDraw.getMercatorX(), placeToDraw.getMercatorY(), FAVORITES_ICON_TYPE, 0,
                    FAVORITE_CLUSTER_TEXTURE_ID, WHITE_COLOR, 1, 1, ZOOM_LEVEL_INDEPENDENT_MARKERS, 16, 16);
        } else if (id >= 50000000 && id < 100000000) {
            int mapTextureId;
            // A type that is 0 or not a key in placeTypes gets the generic texture.
            if (placeToDraw.getType() == 0 || placeTypes.get(placeToDraw.getType()) == null) {
                mapTextureId = GENERIC_TYPE;
            } else {
                mapTextureId = placeTypes.get(placeToDraw.getType()).getTextureId();
            }
            // Search results drawn singly use layer 0, group 3 and a 10 by 10 size.
            mapRenderer.addcustompoi(id, placeToDraw.getMercatorX(), placeToDraw.getMercatorY(), ADDRESS_ICON_TYPE, mapTextureId,
                    SEARCH_RESULTS_CLUSTER_TEXTURE_ID, WHITE_COLOR, 0, 3, ZOOM_LEVEL_INDEPENDENT_MARKERS, 10, 10);
        } else if (id >= 100000000) {
            int mapTextureId = (placeToDraw.getType() == 0 || placeTypes.get(placeToDraw.getType()) == null) ? GENERIC_TYPE :
                    placeTypes.get(placeToDraw.getType()).getTextureId();
            // Recents use the blue colour, group 2 and the place's own zoom level instead of the
            // zoom-independent one.
            mapRenderer.addcustompoi(id, placeToDraw.getMercatorX(), placeToDraw.getMercatorY(), RECENT_ICON_TYPE, mapTextureId,
                    RECENT_CLUSTER_TEXTURE_ID, BLUE_COLOR, 0, 2, placeToDraw.getZoomLevel(), 16, 16);
        }
    }

    public boolean addDownloadPackage(String filePath, String packageName, int version) {
        return mapRenderer.addpackage(filePath, packageName, version);
    }

    public void setOnlineMode(boolean isItOnline) {
        mapRenderer.setonline(isItOnline);
        requestRender();
    }

    public void deleteCustomPois(int[] ids) {
        // Ids are sent in chunks of CHUNK_SIZE: 1000 ids give two calls with 450 each, then one
        // with the remaining 100.
        int n = ids.length / CHUNK_SIZE;
        if (n > 0) {
            // One full-size buffer is refilled for each full chunk; the remainder gets its own
            // exact-size array.
            int[] idsSmallPart = new int[CHUNK_SIZE];
            for (int i = 0; i < n; i++) {
                System.arraycopy(ids, i * CHUNK_SIZE, idsSmallPart, 0, CHUNK_SIZE);
                mapRenderer.deletecustompois(idsSmallPart);
            }
        }

        int remainingElemsSize = ids.length - n * CHUNK_SIZE;
        if (remainingElemsSize > 0) {
            int[] idsRemainingElem = new int[remainingElemsSize];
            System.arraycopy(ids, n * CHUNK_SIZE, idsRemainingElem, 0, remainingElemsSize);
            mapRenderer.deletecustompois(idsRemainingElem);
        }

        // Outside pre-navigation and navigation, each deleted id's position gets its next
        // strongest marker back; during navigation the positions are left empty.
        if (!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.NAVIGATION_MODE) {
            for (int id : ids) {
                this.drawBackStrongestPoiAtSamePosition(id);
            }
        }
    }

    public void deleteCustomPoi(int id) {
        mapRenderer.deletecustompoi(id);
        if (!NavigationWorkflow.PRE_NAVIGATION_MODE && !NavigationWorkflow.NAVIGATION_MODE) {
            this.drawBackStrongestPoiAtSamePosition(id);
        }
    }

    public void deletePackage(String packageID) {
        mapRenderer.deletepackage(packageID);
    }

    public void centerMapOnPOsition() {
        mapRenderer.centeronposition();
        requestRender();
    }

    public void clearRoute() {
        mapRenderer.clearroutes(false);
        requestRender();
    }

    public void notifyStartDrawingOnTheMap() {
        mapSurfaceListener.notifyStartDrawingOnTheMap();
    }

    public void notifyStopDrawingOnTheMap() {
        mapSurfaceListener.notifyStopDrawingOnTheMap();
    }

    public void drawBluePinOnMap(double mercatorX, double mercatorY) {
        // The blue pin always uses BLUE_PIN_ICON_ID as its id, with layer 1, group 4 and a 32 by
        // 32 size.
        mapRenderer.addcustompoi(BLUE_PIN_ICON_ID, mercatorX, mercatorY, BLUE_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4, ZOOM_LEVEL_INDEPENDENT_MARKERS, 32, 32);
        requestRender();
    }

    /**
     * Draws the grey pin on the specified position
     *
     * @param id        - the pin id
     * @param mercatorX - X position
     * @param mercatorY - Y position
     */
    public void drawGreyPinOnMap(int id, double mercatorX, double mercatorY) {
        // Same styling as the blue pin but with the grey pin icon type; callers pass
        // GREY_PIN_ICON_ID as id so that a tap can be mapped back to temporaryPlace.
        mapRenderer.addcustompoi(id, mercatorX, mercatorY, GREY_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4,ZOOM_LEVEL_INDEPENDENT_MARKERS, 32, 32);
        requestRender();
    }

    public void drawAllFavorites() {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) context).getApplication();

        // The three arrays are sized from the favorites map and filled in one pass over it, so the
        // map must not change while this runs; each map key is the custom POI id.
        int[] ids = new int[mapApp.getFavorites().size()];
        double[] mercatorXs = new double[mapApp.getFavorites().size()];
        double[] mercatorYs = new double[mapApp.getFavorites().size()];

        int i = 0;
        for (Map.Entry<Integer, RecentFavoriteItem> entry : mapApp.getFavorites().entrySet()) {
            ids[i] = entry.getKey();
            mercatorXs[i] = entry.getValue().getPlace().getMercatorX();
            mercatorYs[i] = entry.getValue().getPlace().getMercatorY();
            i++;
        }
        // Favorites still pass through the strongest-marker filter, so a position already showing
        // a lower id keeps it.
        drawFavoritesOnMap(ids, mercatorXs, mercatorYs);
    }

    public void drawAllRecents() {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) context).getApplication();

        int[] ids = new int[mapApp.getRecents().size()];
        double[] mercatorXs = new double[mapApp.getRecents().size()];
        double[] mercatorYs = new double[mapApp.getRecents().size()];
        int[] textureIds = new int[mapApp.getRecents().size()];
        int[] zoomLevels = new int[mapApp.getRecents().size()];
        int i = 0;
        // Place types are reloaded from the DAO here rather than taken from the field built at
        // construction.
        HashMap<Integer, PlaceType> placeTypes = mapApp.getPlaceTypesDAO().getAllPlaceType();
        for (Map.Entry<Integer, RecentFavoriteItem> entry : mapApp.getRecents().entrySet()) {
            ids[i] = entry.getKey();
            mercatorXs[i] = entry.getValue().getPlace().getMercatorX();
            mercatorYs[i] = entry.getValue().getPlace().getMercatorY();

            PlaceType placeType = placeTypes.get(entry.getValue().getPlace()
                    .getType());
            // Only a type missing from the map falls back to GENERIC_TYPE; unlike drawPlaceWithId,
            // type 0 is not treated specially here.
            textureIds[i] = (placeType == null) ? GENERIC_TYPE : placeType
                    .getTextureId();

            zoomLevels[i] = entry.getValue().getPlace().getZoomLevel();
            i++;
        }
        drawRecentsOnMap(ids, mercatorXs, mercatorYs, textureIds, zoomLevels);
    }

    /**
     * Every favorite gets the same styling: favorite icon, map texture 0, white, layer 1, group 1,
     * zoom-independent level, favorite cluster texture and 16 by 16.
     */
    public void drawFavoritesOnMap(int[] ids, double[] mercatorXs, double[] mercatorYs) {
        int[] textureIDs = new int[ids.length];
        String[] colors = new String[ids.length];
        int[] layers = new int[ids.length];
        int[] prios = new int[ids.length];// group
        int[] mapTextureIDs = new int[ids.length]; // types
        int[] zoom = new int[ids.length]; // zooms
        int[] dummyTextureIDs = new int[ids.length];
        int[] widths = new int[ids.length];
        int[] heights = new int[ids.length];

        for (int i = 0; i < ids.length; i++) {
            textureIDs[i] = FAVORITES_ICON_TYPE;
            mapTextureIDs[i] = 0;
            colors[i] = WHITE_COLOR;
            layers[i] = 1;
            prios[i] = 1;
            zoom[i] = ZOOM_LEVEL_INDEPENDENT_MARKERS;
            dummyTextureIDs[i] = FAVORITE_CLUSTER_TEXTURE_ID;
            widths[i] = 16;
            heights[i] = 16;
        }

        splitAndAddCustomPois(ids, mercatorXs, mercatorYs, textureIDs, mapTextureIDs, dummyTextureIDs, colors, layers, prios, zoom,
                widths, heights);
        this.requestRender();
    }

    /**
     * The caller supplies map textures and zoom levels per recent; the rest is fixed: recent icon,
     * blue, layer 0, group 2, recent cluster texture and 16 by 16.
     */
    public void drawRecentsOnMap(int[] ids, double[] mercatorXs, double[] mercatorYs,
                                 int[] mapTextureIds, int[] zoomLevels) {
        int[] textureIDs = new int[ids.length];

        String[] colors = new String[ids.length];
        int[] layers = new int[ids.length];
        int[] prios = new int[ids.length]; // group
        int[] dummyCategoryTextureIDs = new int[ids.length];
        int[] widths = new int[ids.length];
        int[] heights = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            textureIDs[i] = RECENT_ICON_TYPE;
            colors[i] = BLUE_COLOR;
            layers[i] = 0;
            prios[i] = 2;
            dummyCategoryTextureIDs[i] = RECENT_CLUSTER_TEXTURE_ID;
            widths[i] = 16;
            heights[i] = 16;
        }

        splitAndAddCustomPois(ids, mercatorXs, mercatorYs, textureIDs, mapTextureIds, dummyCategoryTextureIDs, colors, layers, prios,
                zoomLevels, widths, heights);
        requestRender();
    }

    public void clearSearchResults(boolean alsoCategorySearchResults) {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) context).getApplication();

        // Ids are copied before anything is cleared, since the search-results map is emptied
        // further down.
        int[] ids = new int[mapApp.getSearchResults().size()];
        int i = 0;
        for (int id : mapApp.getSearchResults().keySet()) {
            ids[i++] = id;
        }
        // The application's custom POI registry is cleared of search results before the markers
        // are deleted, so the redraw inside deleteCustomPois falls back to a surviving favorite or
        // recent at the same spot.
        mapApp.clearSearchResultsFromCustomPois();
        deleteCustomPois(ids);
        requestRender();
        if (alsoCategorySearchResults) {
            mapApp.getCategorySearchResults().clear();
        }
        mapApp.getSearchResults().clear();
        // The limitation flag works once: when it is set, the full result list survives this clear
        // and the flag is reset; otherwise the list is emptied.
        if (GeneralListActivity.limitationWasNeeded) {
            GeneralListActivity.limitationWasNeeded = false;
        } else {
            GeneralListActivity.allSearchResults.clear();
        }
    }

    public void hideCustomPois() {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) context).getApplication();
        // The grey pin is removed only while a temporary place exists; search results stay on the
        // map here.
        if (temporaryPlace != null) {
            deleteCustomPoi(GREY_PIN_ICON_ID);
        }

        int[] ids = new int[mapApp.getRecents().size()];
        int i = 0;
        for (int id : mapApp.getRecents().keySet()) {
            ids[i++] = id;
        }
        this.deleteCustomPois(ids);

        ids = new int[mapApp.getFavorites().size()];
        i = 0;
        for (int id : mapApp.getFavorites().keySet()) {
            ids[i++] = id;
        }
        this.deleteCustomPois(ids);
    }

    public void showCustomPois() {
        // The grey pin goes first, then recents, then favorites, so favorites pass the lower-id
        // filter and replace weaker recents already drawn at the same position.
        if (temporaryPlace != null) {
            this.drawGreyPinOnMap(GREY_PIN_ICON_ID, temporaryPlace.getMercatorX(), temporaryPlace.getMercatorY());
        }
        this.drawAllRecents();
        this.drawAllFavorites();
    }

    /**
     * Method which draws all the search results on map
     */
    public void drawSearchResultsOnMap() {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) context).getApplication();
        HashMap<Integer, PlaceType> placeTypes = mapApp.getPlaceTypesDAO().getAllPlaceType();
        int[] ids = new int[mapApp.getSearchResults().size()];
        int[] types = new int[mapApp.getSearchResults().size()];
        double[] mercatorXs = new double[mapApp.getSearchResults().size()];
        double[] mercatorYs = new double[mapApp.getSearchResults().size()];
        int[] prios = new int[mapApp.getSearchResults().size()]; // group
        int i = 0;
        String[] colors = new String[mapApp.getSearchResults().size()];
        int[] layers = new int[mapApp.getSearchResults().size()];
        int[] mapTextureIds = new int[mapApp.getSearchResults().size()];

        // One entry per search result: the map key is the custom POI id, the icon type is the
        // address icon, group 3, white, layer 0, and the map texture comes from the place type or
        // GENERIC_TYPE.
        for (Map.Entry<Integer, Place> entry : mapApp.getSearchResults().entrySet()) {
            ids[i] = entry.getKey();
            types[i] = ADDRESS_ICON_TYPE;
            mercatorYs[i] = entry.getValue().getMercatorY();
            mercatorXs[i] = entry.getValue().getMercatorX();
            prios[i] = 3;
            colors[i] = WHITE_COLOR;
            layers[i] = 0;

            PlaceType placeType = placeTypes.get(entry.getValue().getType());
            mapTextureIds[i] = (placeType == null) ? GENERIC_TYPE
                    : placeType.getTextureId();
            i++;
        }

        addCustomPois(ids, mercatorXs, mercatorYs, types, mapTextureIds, colors, layers, prios);
    }

    /**
     * Keeps only the pois that are not weaker than the ones already drawn at the same position and
     * sends them to the renderer in chunks
     *
     * @param ids
     * @param mercatorXs
     * @param mercatorYs
     * @param custompoiTextureIDs
     * @param mapTextureIDs
     * @param clusterTextureId
     * @param colors
     * @param layers
     * @param groups
     * @param zoomLevels
     * @param widths
     * @param heights
     */
    private void splitAndAddCustomPois(int[] ids, double[] mercatorXs, double[] mercatorYs, int[] custompoiTextureIDs,
                                       int[] mapTextureIDs, int[] clusterTextureId, String[] colors, int[] layers, int[] groups,
                                       int[] zoomLevels, int[] widths, int[] heights) {
        // Parallel lists collect only the items that survive the filter; they are then turned into
        // arrays and cut into chunks.
        List<Integer> idList = new ArrayList<>();
        List<Double> mercatorXList = new ArrayList<>();
        List<Double> mercatorYList = new ArrayList<>();
        List<Integer> textureIDList = new ArrayList<>();
        List<Integer> mapTextureIDList = new ArrayList<>();
        List<String> colorsList = new ArrayList<>();
        List<Integer> layersList = new ArrayList<>();
        List<Integer> prioList = new ArrayList<>();
        List<Integer> zoomList = new ArrayList<>();
        List<Integer> clusterTextureIDList = new ArrayList<>();
        List<Integer> widthsList = new ArrayList<>();
        List<Integer> heightsList = new ArrayList<>();
        ForeverMapApplication app = (ForeverMapApplication) ((Activity) getContext()).getApplication();

        //for loop to check if we have other items which are already painted in order to see which should be kept
        for (int i = 0; i < ids.length; i++) {
            // Lower ids win: an item is kept when nothing is drawn at its position or its id is
            // not above the strongest drawn id. For example, favorite 25 beats search result
            // 50000010, while recent 100000003 is dropped where favorite 25 is shown.
            Place strongestPoiAtSamePos = app.getStrongestCustomPoiDrawnAt(mercatorXs[i], mercatorYs[i]);
            if (strongestPoiAtSamePos == null || ids[i] <= strongestPoiAtSamePos.getId()) {
                idList.add(ids[i]);
                mercatorXList.add(mercatorXs[i]);
                mercatorYList.add(mercatorYs[i]);
                textureIDList.add(custompoiTextureIDs[i]);
                mapTextureIDList.add(mapTextureIDs[i]);
                colorsList.add(colors[i]);
                layersList.add(layers[i]);
                prioList.add(groups[i]);
                zoomList.add(zoomLevels[i]);
                clusterTextureIDList.add(clusterTextureId[i]);
                widthsList.add(widths[i]);
                heightsList.add(heights[i]);
                // Everything registered at the position is removed from the renderer before the
                // batch is sent, so the kept item replaces it.
                deleteWeakerCustomPoisAtPosition(ids[i], mercatorXs[i], mercatorYs[i]);
            }
        }

        int[] idsToSplit = ForeverMapUtils.convertIntegers(idList);
        double[] mercatorXsToSplit = ForeverMapUtils.convertDoubles(mercatorXList);
        double[] mercatorYsToSplit = ForeverMapUtils.convertDoubles(mercatorYList);
        int[] textureIDsToSplit = ForeverMapUtils.convertIntegers(textureIDList);
        int[] mapTextureIDsToSplit = ForeverMapUtils.convertIntegers(mapTextureIDList);
        String[] colorsToSplit = colorsList.toArray(new String[]{});
        int[] layersToSplit = ForeverMapUtils.convertIntegers(layersList);
        int[] priosToSplit = ForeverMapUtils.convertIntegers(prioList);
        int[] zoomLevelsToSplit = ForeverMapUtils.convertIntegers(zoomList);
        int[] clusterTextureIDsToSplit = ForeverMapUtils.convertIntegers(clusterTextureIDList);
        int[] widthsToSplit = ForeverMapUtils.convertIntegers(widthsList);
        int[] heightsToSplit = ForeverMapUtils.convertIntegers(heightsList);

        // Example: 1000 kept items give nbChunks 2, with 100 left for the remainder call below;
        // with fewer than 450, only the remainder call runs.
        int nbChunks = idsToSplit.length / CHUNK_SIZE;
        double[] mercatorYsChunk;
        double[] mercatorXsChunk;
        int[] idsChunk;
        int[] customPoiTextureIDsChunk;
        int[] categoryPoiTextureIDsChunk;
        int[] clusterTextureIdChunk;
        int[] layersChunk;
        int[] groupsChunk;
        int[] zoomLevelsChunk;
        int[] widthsChunk;
        int[] heightsChunk;
        String[] colorsChunk;

        // The chunk buffers are allocated once at full size and refilled for each full chunk.
        mercatorYsChunk = new double[CHUNK_SIZE];
        mercatorXsChunk = new double[CHUNK_SIZE];
        idsChunk = new int[CHUNK_SIZE];
        customPoiTextureIDsChunk = new int[CHUNK_SIZE];
        categoryPoiTextureIDsChunk = new int[CHUNK_SIZE];
        clusterTextureIdChunk = new int[CHUNK_SIZE];
        layersChunk = new int[CHUNK_SIZE];
        groupsChunk = new int[CHUNK_SIZE];
        zoomLevelsChunk = new int[CHUNK_SIZE];
        widthsChunk = new int[CHUNK_SIZE];
        heightsChunk = new int[CHUNK_SIZE];
        colorsChunk = new String[CHUNK_SIZE];

        for (int i = 0; i < nbChunks; i++) {
            System.arraycopy(idsToSplit, i * CHUNK_SIZE, idsChunk, 0, CHUNK_SIZE);
            System.arraycopy(mercatorXsToSplit, i * CHUNK_SIZE, mercatorXsChunk, 0,
                    CHUNK_SIZE);
            System.arraycopy(mercatorYsToSplit, i * CHUNK_SIZE, mercatorYsChunk, 0, CHUNK_SIZE);
            System.arraycopy(textureIDsToSplit, i * CHUNK_SIZE, customPoiTextureIDsChunk, 0,
                    CHUNK_SIZE);
            System.arraycopy(mapTextureIDsToSplit, i * CHUNK_SIZE, categoryPoiTextureIDsChunk, 0,
                    CHUNK_SIZE);
            System.arraycopy(clusterTextureIDsToSplit, i * CHUNK_SIZE, clusterTextureIdChunk, 0, CHUNK_SIZE);
            System.arraycopy(colorsToSplit, i * CHUNK_SIZE, colorsChunk, 0, CHUNK_SIZE);
            System.arraycopy(layersToSplit, i * CHUNK_SIZE, layersChunk, 0, CHUNK_SIZE);
            System.arraycopy(priosToSplit, i * CHUNK_SIZE, groupsChunk, 0, CHUNK_SIZE);
            System.arraycopy(zoomLevelsToSplit, i * CHUNK_SIZE, zoomLevelsChunk, 0,
                    CHUNK_SIZE);
            System.arraycopy(widthsToSplit, i * CHUNK_SIZE, widthsChunk, 0, CHUNK_SIZE);
            System.arraycopy(heightsToSplit, i * CHUNK_SIZE, heightsChunk, 0, CHUNK_SIZE);

            mapRenderer.addcustompois(idsChunk, mercatorXsChunk, mercatorYsChunk, customPoiTextureIDsChunk,
                    categoryPoiTextureIDsChunk, clusterTextureIdChunk, colorsChunk, layersChunk, groupsChunk, zoomLevelsChunk,
                    widthsChunk, heightsChunk);
        }

        // Remainder arrays are reallocated at the exact remainder length before the final renderer
        // call.
        int remaningElementsSize = idsToSplit.length - nbChunks * CHUNK_SIZE;
        if (remaningElementsSize > 0) {
            mercatorYsChunk = new double[remaningElementsSize];
            mercatorXsChunk = new double[remaningElementsSize];
            idsChunk = new int[remaningElementsSize];
            customPoiTextureIDsChunk = new int[remaningElementsSize];
            categoryPoiTextureIDsChunk = new int[remaningElementsSize];
            clusterTextureIdChunk = new int[remaningElementsSize];
            layersChunk = new int[remaningElementsSize];
            groupsChunk = new int[remaningElementsSize];
            zoomLevelsChunk = new int[remaningElementsSize];
            colorsChunk = new String[remaningElementsSize];

            System.arraycopy(idsToSplit, nbChunks * CHUNK_SIZE, idsChunk, 0,
                    remaningElementsSize);
            System.arraycopy(mercatorXsToSplit, nbChunks * CHUNK_SIZE, mercatorXsChunk,
                    0, remaningElementsSize);
            System.arraycopy(mercatorYsToSplit, nbChunks * CHUNK_SIZE, mercatorYsChunk,
                    0, remaningElementsSize);
            System.arraycopy(textureIDsToSplit, nbChunks * CHUNK_SIZE,
                    customPoiTextureIDsChunk, 0, remaningElementsSize);
            System.arraycopy(mapTextureIDsToSplit, nbChunks * CHUNK_SIZE,
                    categoryPoiTextureIDsChunk, 0, remaningElementsSize);
            System.arraycopy(clusterTextureIDsToSplit, nbChunks * CHUNK_SIZE, clusterTextureIdChunk, 0, remaningElementsSize);
            System.arraycopy(colorsToSplit, nbChunks * CHUNK_SIZE, colorsChunk, 0,
                    remaningElementsSize);
            System.arraycopy(layersToSplit, nbChunks * CHUNK_SIZE, layersChunk, 0,
                    remaningElementsSize);
            System.arraycopy(priosToSplit, nbChunks * CHUNK_SIZE, groupsChunk, 0,
                    remaningElementsSize);
            System.arraycopy(zoomLevelsToSplit, nbChunks * CHUNK_SIZE,
                    zoomLevelsChunk, 0, remaningElementsSize);
            System.arraycopy(widthsToSplit, nbChunks * CHUNK_SIZE, widthsChunk, 0, remaningElementsSize);
            System.arraycopy(heightsToSplit, nbChunks * CHUNK_SIZE, heightsChunk, 0, remaningElementsSize);

            mapRenderer.addcustompois(idsChunk, mercatorXsChunk, mercatorYsChunk, customPoiTextureIDsChunk,
                    categoryPoiTextureIDsChunk, clusterTextureIdChunk, colorsChunk, layersChunk, groupsChunk,
                    zoomLevelsChunk, widthsChunk, heightsChunk);
        }
    }

    public void drawFavoriteOnMap(int id, double mercatorX, double mercatorY) {
        // Draws the favorite without the strongest-marker check, after removing whatever is
        // registered at its position.
        deleteWeakerCustomPoisAtPosition(id, mercatorX, mercatorY);
        mapRenderer.addcustompoi(id, mercatorX, mercatorY, FAVORITES_ICON_TYPE, 0, FAVORITE_CLUSTER_TEXTURE_ID,
                WHITE_COLOR, 1, 1, ZOOM_LEVEL_INDEPENDENT_MARKERS, 16 , 16);
        requestRender();
    }

    /**
     * Draws a recent on the map
     *
     * @param id         - the id of the recent
     * @param mercatorX
     * @param mercatorY
     * @param textureId
     */
    public void drawRecentOnMap(int id, double mercatorX, double mercatorY, int textureId, int zoomLevel) {
        ForeverMapApplication mapApp = (ForeverMapApplication) ((Activity) context).getApplication();
        // The id must be a key of the recents map. The check uses the stored place's position,
        // while the marker is drawn at the coordinates passed in.
        Place recPoi = mapApp.getRecents().get(id).getPlace();
        Place strongestPoiAtSamePos = mapApp.getStrongestCustomPoiDrawnAt(recPoi.getMercatorX(), recPoi.getMercatorY());
        // A weaker marker at the spot is not deleted here; the recent is simply not drawn when a
        // lower id is already shown.
        if (strongestPoiAtSamePos == null || id <= strongestPoiAtSamePos.getId()) {
            mapRenderer.addcustompoi(id, mercatorX, mercatorY, RECENT_ICON_TYPE, textureId, RECENT_CLUSTER_TEXTURE_ID, BLUE_COLOR, 0,
                    2, zoomLevel, 16, 16);
            requestRender();
        }
    }

    /**
     * Draws the start point for navigation
     *
     * @param mercatorX
     * @param mercatorY
     */
    public void drawStartPoint(double mercatorX, double mercatorY) {
        // Start and destination pins use the fixed ids 0 and 1 and do not request a frame, so the
        // caller must trigger a redraw.
        mapRenderer.addcustompoi(GREEN_PIN_ICON_ID, mercatorX, mercatorY, START_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4, ZOOM_LEVEL_INDEPENDENT_MARKERS, 32, 32);
    }

    public void drawDestinationPoint(double mercatorX, double mercatorY) {
        mapRenderer.addcustompoi(RED_PIN_ICON_ID, mercatorX, mercatorY, DESTINATION_PIN_TYPE, 0, 0, BLUE_COLOR, 1, 4,ZOOM_LEVEL_INDEPENDENT_MARKERS , 32, 32);

    }

    public void drawTemporaryPlace(Place temporaryPlace) {
        // The old grey pin is removed first. Clearing the application's place means a later tap on
        // the grey pin resolves to temporaryPlace.
        deleteCustomPoi(GREY_PIN_ICON_ID);
        this.temporaryPlace = temporaryPlace;
        ((ForeverMapApplication) ((Activity) context).getApplication()).setPlace(null);
        drawGreyPinOnMap(GREY_PIN_ICON_ID, temporaryPlace.getMercatorX(), temporaryPlace.getMercatorY());
    }

    public void setTemporaryPlace(Place temporaryPlace) {
        this.temporaryPlace = temporaryPlace;
    }

    public Place getTemporaryPlace() {
        return this.temporaryPlace;
    }

    public void notifyRouteDrawingFinished(int statusMessage, int routeDistance, int routeEta) {
        mapSurfaceListener.notifyRouteDrawingFinished(statusMessage, routeDistance, routeEta);
    }

    public boolean getAutocompleteResults(String country, String state, String city, String street, String streetNo, int level) {
        // Autocomplete shares the address result cap with multistep search.
        mapRenderer.setsearchmaxresultnumber(MAX_ADDRESS_SEARCH_RESULTS);
        return mapRenderer.getautocompletelist(country, state, city, street, streetNo, level);
    }

    public void notifyDownloadFail() {
        mapSurfaceListener.notifyDownloadFail();
    }

    public void notifyDownloadTiles() {
        mapSurfaceListener.notifyDownloadTiles();
    }

    public void notifyDownloadTilesFinished() {
        mapSurfaceListener.notifyDownloadTilesFinished();
    }

    public void setCacheLimit(long cacheLimit) {
        mapRenderer.setcachelimit(cacheLimit);
    }

    public void deleteAllMapCached() {
        mapRenderer.deleteallcache();
    }

    public void deleteMapCacheOlderThan(long seconds) {
        mapRenderer.deletecacheolderthan(seconds);

    }

    public void show3dbuildings(boolean status) {
        mapRenderer.show3dbuildings(status);
        requestRender();
    }

    public void setMapPopup(OverlayItem mapPopup) {
        this.mapPopup = mapPopup;
    }

    /**
     * ScaleGestureListener: zooms the map, or switches to panning mode while navigating
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // During plain navigation, with none of the listed sub-modes active, a pinch switches to
        // panning mode instead of zooming.
        float finalScaleFactor;
        if (NavigationWorkflow.NAVIGATION_MODE && !NavigationWorkflow.PANNING_MODE && !NavigationWorkflow.OVERVIEW_MODE &&
                !NavigationWorkflow.SETTINGS_MODE && !NavigationWorkflow.ROUTE_INFO_MODE &&
                !NavigationWorkflow.ROADBLOCK_MODE && !NavigationWorkflow.CONTRIBUTE_MODE &&
                !NavigationWorkflow.CONTRIBUTE_FEEDBACK_MODE && !NavigationWorkflow.CONTRIBUTE_SPEEDLIMIT_FEEDBACK_MODE) {
            NavigationWorkflow.getInstance().startPanningMode();
            return true;
        } else {
            if (NavigationWorkflow.OVERVIEW_MODE) {
                // Returning false in overview mode tells ScaleGestureDetector not to consume the
                // event, so the scale factor keeps growing from the last consumed baseline.
                return false;
            }
            finalScaleFactor = detector.getScaleFactor();

            // On one model the factor is pushed further in its own direction by the decaying
            // counter. The first event after onScaleBegin turns 1.02 into 1.07 and 0.98 into 0.93,
            // and later events add 0.003 less each time.
            if (Build.MODEL.equals("Nexus 4")) {
                if (finalScaleFactor > 1) {
                    finalScaleFactor = finalScaleFactor + mScaleCounter;
                } else {
                    finalScaleFactor = finalScaleFactor - mScaleCounter;
                }

                if (mScaleCounter > 0) {
                    mScaleCounter = mScaleCounter - 0.003f;
                } else {
                    mScaleCounter = 0;
                }
            }
            // The renderer takes the factor as relative to the current zoom.
            mapRenderer.zoom(finalScaleFactor);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mLastSpan = detector.getCurrentSpan();//where we started
        // Each new pinch restarts the boost at 0.05.
        mScaleCounter = 0.05f;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    public void activateRotateMap(boolean isItEnabled) {
        mapRenderer.activateRotateMap(isItEnabled);
    }

    public void notifyRotateMap(float angle) {
        mapSurfaceListener.notifyRotateMap(angle);
    }

    /**
     * Three parameter sets are chosen by screen: large or extra-large layouts, diagonals under
     * 3.85 inches, and all others. Only the second argument differs (1.5, 2.5 or 2.2), and
     * BaseActivity.currentActivity must be set.
     */
    public void zoomToRoute(int panelHeight) {
        //zoom to route parameters are taken according to the screen size
        if ((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (BaseActivity.currentActivity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mapRenderer.zoomtoroute(1.3f, 1.5f, panelHeight, 10, 5, 5);
        } else if (ForeverMapUtils.getDisplaySizeInches(context) < 3.85) {
            mapRenderer.zoomtoroute(1.3f, 2.5f, panelHeight, 10, 5, 5);
        } else {
            mapRenderer.zoomtoroute(1.3f, 2.2f, panelHeight, 10, 5, 5);
        }
        requestRender();
    }

    /**
     * Zooms in at the given screen coordinates
     *
     * @param x - x screen coordinate, in pixels
     * @param y - y screen coordinate, int pixels
     */
    public void zoomInAt(double x, double y) {
        mapRenderer.zoominat(x, y, 1.5f, true, 500);
    }

    public double[] getBoundingBox() {
        return mapRenderer.getboundingbox();
    }

    public void setBoundingBox(final double x1, final double y1, final double x2, final double y2, final float angle) {
        // The bounding box is applied on the GL thread through queueEvent; the parameters are
        // final so the Runnable can capture them.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mapRenderer.setboundingbox(x1, y1, x2, y2, angle);
                requestRender();
            }
        });
    }

    public void drag(float x, float y, boolean panWithoutZoom) {
        mapRenderer.drag(x, y, panWithoutZoom);
    }

    public double[] gpsToMercator(double x, double y) {
        return mapRenderer.gpstomercator(x, y);
    }

    public double[] mercatorToGps(double x, double y) {
        return mapRenderer.mercatortogps(x, y);
    }

    public double[] screenToMercator(double x, double y) {
        return mapRenderer.screentomercator(x, y);
    }

    public double[] mercatorToScreen(double x, double y) {
        return mapRenderer.mercatortoscreen(x, y);
    }

    /**
     * Gets the information regarding a place object
     *
     * @param nameLength the poi's name length
     * @param dis        the input stream from where the information needs to be read
     * @param isCluster  true if the place to be read is in a cluster, false otherwise
     * @return a place object
     */
    private Place readTappedPlaceInformation(int nameLength, DataInputStream dis, boolean isCluster) {
        // Record layout after the name length the caller has read: the name (when the length is
        // above 0), an int type, doubles longitude, latitude, Mercator x and Mercator y, an int
        // parent count, then for each parent an int level, an int name length and the name.
        String poiName = null;
        int parentsNr;
        int parentLevel;
        int type = 0;
        double poiLongitude = 0;
        double poiLatitude = 0;
        double poiMercatorX = 0;
        double poiMercatorY = 0;
        Place p = new Place();
        try {
            if (nameLength > 0) {
                poiName = StreamReader.readString(dis, nameLength);
            }
            type = StreamReader.readInt(dis);

            poiLongitude = StreamReader.readDouble(dis);
            poiLatitude = StreamReader.readDouble(dis);

            poiMercatorX = StreamReader.readDouble(dis);
            poiMercatorY = StreamReader.readDouble(dis);
            parentsNr = StreamReader.readInt(dis);

            Address placeAddress = new Address();

            for (int j = 0; j < parentsNr; j++) {
                parentLevel = StreamReader.readInt(dis);
                int parentNameLength = StreamReader.readInt(dis);
                String parentName = StreamReader.readString(dis, parentNameLength);

                // Levels 0 to 5 and 8 fill address fields and level 6 becomes the place's
                // vicinity; level 7 and unknown levels are skipped.
                if (parentLevel == 0) {
                    placeAddress.setCountry(parentName);
                } else if (parentLevel == 1) {
                    placeAddress.setState(parentName);
                } else if (parentLevel == 2) {
                    placeAddress.setSublocality(parentName);
                } else if (parentLevel == 3) {
                    placeAddress.setCity(parentName);
                } else if (parentLevel == 4) {
                    placeAddress.setPostalCode(parentName);
                } else if (parentLevel == 5) {
                    placeAddress.setCitySector(parentName);
                } else if (parentLevel == 6) {
                    p.setVicinity(parentName);
                } else if (parentLevel == 8) {
                    placeAddress.setStreet(parentName);
                }
            }
            p.setAddress(placeAddress);

        } catch (IOException e) {
            e.printStackTrace();
        }
        p.setName(poiName);
        p.setType(type);
        p.setZoomLevel((ForeverMapApplication) context.getApplicationContext());
        p.setLatitude(poiLatitude);
        p.setLongitude(poiLongitude);
        p.setMercatorX(poiMercatorX);
        p.setMercatorY(poiMercatorY);
        p.setIsPoi(true);
        p.setDestinationIsPoint(true);

        // Only cluster entries get a priority. Types missing from the priority map get
        // Integer.MAX_VALUE, the largest value possible.
        if (isCluster) {//read the priority for the element
            if (allPrios == null) {
                allPrios = ((ForeverMapApplication) context.getApplicationContext()).
                        getPlaceTypesDAO().getAllPlacesPriorities();
            }
            Integer prio = allPrios.get(type);
            p.setPriority(prio == null ? Integer.MAX_VALUE : prio);
        }
        return p;
    }

    /**
     * Starts name browsing for local search
     *
     * @param searchText - the text to search for
     * @param lonX       - the longitude
     * @param latY       - the latitude
     * @param radius     - the search radius
     * @return - true if the search operation was started, false otherwise
     */
    public boolean startNBLocalSearch(String searchText, double lonX, double latY, int radius) {
        // Local search uses the general cap of 21 before starting.
        mapRenderer.setsearchmaxresultnumber(MAX_SEARCH_RESULTS);
        return mapRenderer.localsearch(searchText, lonX, latY, radius);
    }

    /**
     * Getter for nb search listener
     *
     * @return the nb search results' listener
     */
    public NameBrowserSearchResultsListener getNBSearchListener() {
        return searchListener;
    }

    /*
     * Sets the name browser search results listener
     *
     * @param searchListener - the new name browser search results listener
     */
    public void setNBSearchListener(NameBrowserSearchResultsListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Starts name browsing for category search
     *
     * @param lonX   - the longitude
     * @param latY   - the latitude
     * @param radius - the search radius
     * @return - true if the search operation was started, false otherwise
     */
    public boolean startNBCategorySearch(double lonX, double latY, int radius) {
        mapRenderer.setsearchmaxresultnumber(MAX_CATEGORY_SEARCH_RESULTS); //need to set this on 65000 for category search
        // Category search sends empty text and the large cap so the whole category within the
        // radius can come back.
        return mapRenderer.categorysearch("", lonX, latY, radius);
    }

    /**
     * Starts name browsing for multistep search
     *
     * @param text //the text to search for
     * @return - true if the search operation was started, false otherwise
     */
    public boolean startNBMultiStepSearch(String poiSearchCode, long poiSearchId, String text, short step) {
        mapRenderer.setsearchmaxresultnumber(MAX_ADDRESS_SEARCH_RESULTS); //reset the max search results number, if previous search was a category search
        // A null text is sent as an empty string; the same holds in startOnelineSearch.
        String s = text == null ? "" : text;
        return mapRenderer.multistepsearch(poiSearchCode, poiSearchId, s, step);
    }

    /**
     * Starts a one line search
     *
     * @param countryCode
     * @param text
     * @param online
     * @return true if the search operation was started, false otherwise
     */
    public boolean startOnelineSearch(String countryCode, String text, boolean online) {
        mapRenderer.setsearchmaxresultnumber(MAX_SEARCH_RESULTS);
        String s = text == null ? "" : text;
        return mapRenderer.onelinesearch(countryCode, s, online);
    }

    public void setActiveElementInCluster(int mX, int mY, int priority, boolean customItem) {
        mapRenderer.setactiveclusteritem(mX, mY, priority, customItem);
        requestRender();
    }

    public int[] getClusterLocation(int mX, int mY, int index, boolean isItCustom) {
        return mapRenderer.getobjectlocation(mX, mY, index, isItCustom);
    }

    public void rotateTheMapToNorth() {
        mapRenderer.setangle(0.0f);
        requestRender();
    }

    public void deselectClusterObjects() {
        mapRenderer.deselectclusterobjects();
        requestRender();
    }

    public int getLatestNGXRevisionNumer() {
        return mapRenderer.revisionnumber();
    }

    public double getDeltaCourse() {
        return mapRenderer.getDeltaCourse();
    }

    public void setRoute(double startLongitude, double startLatitude, double endLongitude, double endLatitude,
                         boolean zoomToRoute, boolean destinationIsPoint) {
        // Rerouting state is reset and every blocked road is released before a new route is
        // requested.
        mapRenderer.setReroutingFinished();
        int routeSystem = ForeverMapUtils.getRouteSystem();
        int routingMode;
        int routeCorridorWidthInMeters = 2000;
        boolean downloadRouteCorridor = true;
        boolean waitForCorridorDownload = false;
        mapRenderer.unblockallroads();
        //set different route parameters according to whether navigation should automatically start after route comp.
        if (NavigationWorkflow.SHOULD_START_NAVIGATION) {
            // The saved profile index is remapped: 0 gives routing mode 1, 1 gives 0, 2 gives 2,
            // and any other value gives 1.
            int routeProfilePrefValue = Integer.parseInt(preferences.getStringPreference("routeProfile"));
            switch (routeProfilePrefValue) {
                case 0:
                    routingMode = 1;
                    break;
                case 1:
                    routingMode = 0;
                    break;
                case 2:
                    routingMode = 2;
                    break;
                default:
                    routingMode = 1;
                    break;
            }
            // Only routing mode 1 with the alternative-routes preference on sends 3 instead of 1
            // as the value before the last two flags; toll and highway avoidance come from
            // preferences.
            if (routingMode == 1 && preferences.getBooleanPreference("showAlternativeRoutes")) {
                mapRenderer.setroute(startLongitude, startLatitude, endLongitude, endLatitude, routeSystem, routingMode,
                        zoomToRoute, routeCorridorWidthInMeters, downloadRouteCorridor, waitForCorridorDownload,
                        destinationIsPoint, preferences.getBooleanPreference("avoidTollRoads"),
                        preferences.getBooleanPreference("avoidHighways"),
                        3, false, false);
            } else {
                mapRenderer.setroute(startLongitude, startLatitude, endLongitude, endLatitude, routeSystem, routingMode,
                        zoomToRoute, routeCorridorWidthInMeters, downloadRouteCorridor, waitForCorridorDownload,
                        destinationIsPoint, preferences.getBooleanPreference("avoidTollRoads"),
                        preferences.getBooleanPreference("avoidHighways"), 1, false, false);
            }
        } else {
            // Without automatic navigation start, the routing type preference is used directly and
            // both avoidance flags are false.
            mapRenderer.setroute(startLongitude, startLatitude, endLongitude, endLatitude, routeSystem,
                    preferences.getIntPreference("routingType"), zoomToRoute, routeCorridorWidthInMeters,
                    downloadRouteCorridor, waitForCorridorDownload, destinationIsPoint, false, false,
                    1, false, false);
        }
    }

    public void notifyRouteNavigationCalculationFinished(int distance, int time, int status, boolean thisRouteIsComplete,
                                                         boolean allRoutesAreComplete) {
        // The navigation notify methods dereference navigationListener, so setNavigationListener
        // must run before routing or navigation starts.
        navigationListener.notifyRouteNavigationCalculationFinished(distance, time, status, thisRouteIsComplete, allRoutesAreComplete);
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void notifyDestinationReached() {
        navigationListener.notifyDestinationReached();
    }

    public void notifySignalNewAdvice(String[] audioFiles, boolean specialSoundFile) {
        navigationListener.notifySignalNewAdvice(audioFiles, specialSoundFile);
    }

    public void notifyReRoutingCallback() {
        navigationListener.notifyReRoutingCallback();
    }

    public void notifySpeedExceeded(String[] adviceList, boolean speedExceeded) {
        navigationListener.notifySpeedExceeded(adviceList, speedExceeded);
    }

    public void notifyUpdateRoutesState(String[] visualAdvices, String[] audioAdvices, int[] adviceValues, double[] speedValues) {
        navigationListener.notifyUpdateRoutesState(visualAdvices, audioAdvices, adviceValues, speedValues);
    }

    public void exitNavigation() {
        mapRenderer.unblockallroads();
        // The destination pin and the route go first, then every navigation mode switched on by
        // startNavigation is turned off.
        deleteCustomPoi(RED_PIN_ICON_ID);
        clearRoute();

        mapRenderer.navigate(false);
        mapRenderer.debugpositions(false, false);
        mapRenderer.switchview(false);
        mapRenderer.followpositions(false);
        mapRenderer.usepositionsmoothing(false);
        mapRenderer.setmatchedmode(false);
        mapRenderer.setautozoom(false);

        // The navigation type is read again here, so the value stored when exiting decides which
        // replay or simulation is stopped.
        boolean isSimulation = preferences.getStringPreference("navigationType").equals("Simulation");
        boolean isFile = preferences.getStringPreference("navigationType").equals("File");

        if (isSimulation) {
            mapRenderer.stoproutesimulation();
        }
        if (isFile) {
            mapRenderer.stoppositionreplay();
        }
        // startNavigation starts position logging only with the real positioner, so logging is
        // stopped for that positioner whatever the navigation type.
        if (preferences.getBooleanPreference("recordNavigationPosition")) {
            mapRenderer.stoploggingpositions(REAL_NAVIGATION_TYPE);
        }

        // The real positioner is selected again, following of heading stops, and CCP icon 2 is set
        // together with the heading triangle.
        mapRenderer.selectpositioner(REAL_NAVIGATION_TYPE);
        mapRenderer.followheading(false);
        setCCPIcon(2);
        mapRenderer.showheadingtriangle(true);

        requestRender();
    }

    public float getMapAngle() {
        return mapRenderer.getangle();
    }

    public void startNavigation() {
        deleteAlternativeRoutes();
        mapRenderer.centeronposition();
        // The matched position with heading is requested; its third value becomes the initial map
        // angle.
        double[] currentPos = getCurrentPositionFromNavigation(true, false);
        mapRenderer.setangle((float) (currentPos[2]));
        // Zoom is raised only when it is below 16: 14 becomes 16.5, while 16.2 stays as it is.
        if (getZoomLevel() < 16) {
            setZoom(16.5f);
        }
        mapRenderer.showheadingtriangle(false);
        deleteCustomPoi(GPS_BLUE_POINT_ICON_ID);
        setMeasurementUnit();
        // The view switch is on when the stored display choice equals the second entry of
        // map_display_list.
        switchMode(preferences.getStringPreference("mapDisplayInNavigation").equals
                (getResources().getStringArray(R.array.map_display_list)[1]));
        String navigationType = preferences.getStringPreference("navigationType");
        boolean isSimulation = !"production".equals("production") && navigationType.equals("Simulation");
        boolean isFile = navigationType.equals("File");
        if (isSimulation) {
            mapRenderer.selectpositioner(SIMULATION_NAVIGATION_TYPE);
        } else if (isFile) {
            // File replay uses the last name returned by File.list() for the NavigationLogs
            // folder.
            mapRenderer.selectpositioner(FILE_NAVIGATION_TYPE);
            String positionDebugFilePath = Environment.getExternalStorageDirectory() + "/ForeverMap/NavigationLogs";
            File positionDebugFile = new File(positionDebugFilePath);
            String[] positionDebugFileNames = positionDebugFile.list();
            mapRenderer.startpositionreplay(positionDebugFilePath + "/" + positionDebugFileNames[positionDebugFileNames.length - 1]);
        } else {
            mapRenderer.selectpositioner(REAL_NAVIGATION_TYPE);
            // With recording on, a log file named from the current time in yyyy-MM-dd_HH-mm-ss
            // form plus .log is created and position logging goes to it.
            if (preferences.getBooleanPreference("recordNavigationPosition")) {
                String positionDebugFilePath = Environment.getExternalStorageDirectory() + "/ForeverMap/NavigationLogs";
                File positionDebugFile = new File(positionDebugFilePath);
                if (!positionDebugFile.exists()) {
                    positionDebugFile.mkdirs();
                }
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                File file = new File(positionDebugFilePath, dateFormat.format(date) + ".log");
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mapRenderer.startloggingpositions(file.getPath(), REAL_NAVIGATION_TYPE);
            }
        }

        // All tracking modes are switched on before navigate(true) is called.
        mapRenderer.usepositionsmoothing(true);
        mapRenderer.followpositions(true);
        mapRenderer.followheading(true);
        mapRenderer.setmatchedmode(true);
        mapRenderer.setautozoom(true);

        mapRenderer.navigate(true);
        if (isSimulation) {
            mapRenderer.startroutesimulation();
        }

        requestRender();
    }

    public void updateMapStyle() {
        mapRenderer.switchStyle();
        requestRender();
    }

    private void setMeasurementUnit() {
        String selectedUnit = preferences.getStringPreference("distanceUnit");
        // The first distance unit entry maps to 2, the second to 4, and anything else to 3.
        if (selectedUnit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[0])) {
            mapRenderer.setmeasurementunit(2);
        } else if (selectedUnit.equals(BaseActivity.currentActivity.getResources().getStringArray(R.array.distance_unit_list)[1])) {
            mapRenderer.setmeasurementunit(4);
        } else {
            mapRenderer.setmeasurementunit(3);
        }
    }

    public void drawDestinationNavigationFlag(double mercatorX, double mercatorY) {
        // The navigation flag reuses the destination pin id, so it shares that id's tap handling,
        // and it uses an 8 by 49 size.
        mapRenderer.addcustompoi(RED_PIN_ICON_ID, mercatorX, mercatorY, NAVIGATION_DESTINATION_FLAG_TYPE, 0, 0, BLUE_COLOR, 1, 4, ZOOM_LEVEL_INDEPENDENT_MARKERS, 8, 49);

    }

    public void switchToOverviewMode(int panelHeight) {
        // Following stops with view mode 0 before zooming to the route.
        setPanning(false, (byte) 0);
        zoomToRoute(panelHeight);
    }

    public void setPanning(boolean follow, byte mapPanning) {
        // When following resumes, the map is centred and turned to the matched heading first; the
        // three follow modes always switch together.
        if (follow) {
            mapRenderer.centeronposition();
            double[] currentPos = getCurrentPositionFromNavigation(true, false);
            mapRenderer.setangle((float) (currentPos[2]));
        }
        mapRenderer.followpositions(follow);
        mapRenderer.setautozoom(follow);
        mapRenderer.followheading(follow);
        switchMode(mapPanning == 1);

        requestRender();
    }

    public void shouldIncreaseSimulationSpeed(boolean shouldIncrease) {
        if (shouldIncrease) {
            mapRenderer.increaseroutesimulationspeed(3);
        } else {
            mapRenderer.decreaseroutesimulationspeed(3);
        }
    }

    public void setDebugPositions(boolean debugPositions) {
        mapRenderer.debugpositions(debugPositions, false);
    }

    public void reportNewGPSPosition(double latitude, double longitude, double heading, double speed, double accuracy) {
        mapRenderer.reportnewposition(latitude, longitude, heading, speed, accuracy);
    }

    public void switchMode(boolean mode) {
        mapRenderer.switchview(mode);
        // View mode on selects CCP icon 0 and off selects 1.
        setCCPIcon(mode ? 0 : 1);
    }

    public String formatDistance(int distance) {
        return mapRenderer.formatdistancefordisplay(distance);
    }

    public void setAdvisorConfigPath(String configPath) {
        mapRenderer.setadvisorconfigpath(configPath);
    }

    public void blockRoad(double distance) {
        mapRenderer.blockroads(distance);
    }

    public void unblockAll() {
        mapRenderer.unblockallroads();
    }

    /**
     * Gets the current position from the navigation engine
     *
     * @param matchedToRoad   flag for getting the current GPS position matched to road
     * @param onlyCoordinates flag for getting only the coordinates of the current position
     * @return the coordinates, followed by the heading if not only the coordinates are requested
     */
    public double[] getCurrentPositionFromNavigation(boolean matchedToRoad, boolean onlyCoordinates) {
        // The renderer returns the position as consecutive doubles read through StreamReader: two
        // coordinates, then the heading when requested. A null array gives null, and a read
        // failure leaves the unread slots at 0.
        byte[] currentPositionArray = mapRenderer.getcurrentposition(matchedToRoad);
        double[] coordinates = null;
        if (currentPositionArray != null) {
            DataInputStream disPosition = new DataInputStream(new ByteArrayInputStream(currentPositionArray));
            if (onlyCoordinates) {
                coordinates = new double[2];
            } else {
                coordinates = new double[3];
            }
            try {
                coordinates[0] = StreamReader.readDouble(disPosition);
                coordinates[1] = StreamReader.readDouble(disPosition);
                if (!onlyCoordinates) {
                    coordinates[2] = StreamReader.readDouble(disPosition);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return coordinates;
    }

    public void deleteAlternativeRoutes() {
        mapRenderer.clearroutes(true);
        requestRender();
    }

    public int addStoragePath(String path) {
        int storageId = mapRenderer.addmapstorage(path);
        Logging.writeLog("StorageHandler", "The id for new storage is = " + storageId, 0);
        return storageId;
    }

    public void norifyReroutingFinished(int distance, int time, int status) {
        navigationListener.norifyReroutingFinished(distance, time, status);
    }

    public boolean changeStoragePath(int id) {
        boolean changed = mapRenderer.changedefaultstorage(id);
        Logging.writeLog("StorageHandler", "Storage change operation = " + changed, 0);
        return changed;
    }

    public boolean removeStoragePath(int storageID) {
        boolean deleted = mapRenderer.deletemapstorage(storageID);
        Logging.writeLog("StorageHandler", "Storage delete operation = " + deleted, 0);
        return deleted;
    }

    public boolean followPositions(boolean follow) {
        return mapRenderer.followpositions(follow);
    }

    public boolean followHeading(boolean follow) {
        return mapRenderer.followheading(follow);
    }

    public void reportNewHeading(double heading) {
        mapRenderer.reportnewheading(heading);
    }

    /**
     * Sets the CCP icon
     *
     * @param id - the corresponding icon id
     */
    public void setCCPIcon(int id) {
        mapRenderer.setccpicon(id);
        requestRender();
    }

    /**
     * Changes the map language, falling back to English if the code is not supported
     */
    public void changeMapLanguage(String code) {
        boolean languageCouldBeChanged = mapRenderer.setlanguage(code);
        if (!languageCouldBeChanged) {
            mapRenderer.setlanguage("en");
        }
    }

    /**
     * Gesture listener for the gestures ocured on the map.
     */
    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Gesture callbacks for the map; the navigation flags decide whether a gesture acts on the
         * map, changes navigation state, or only stops the pre-navigation countdown.
         */
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Method called on a drag on the map.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float dX, final float dY) {
            // Any drag during pre-navigation stops the countdown to the navigation screen.
            if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                NavigationWorkflow.getInstance().stopCounterForNavigationScreen();

            }

            // Panning without zoom holds only when both the start and the current event have a
            // single pointer.
            final boolean panWithoutZoom = e1.getPointerCount() == 1 && e2.getPointerCount() == 1;
            // GestureDetector reports scroll distance as previous minus current position, so the
            // negated values move the map with the finger.
            mapRenderer.drag(-dX, -dY, panWithoutZoom);
            mLastNonTapTouchEventTimeNS = System.nanoTime();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if ((System.nanoTime() - mLastNonTapTouchEventTimeNS) / 1000000000f < 0.3) {

            }
            return true;
        }

        /**
         * Method called on a double tap.
         */
        public boolean onDoubleTap(MotionEvent e) {
            boolean consumed = false;
            // In navigation or pre-navigation a double tap is not consumed; elsewhere the listener
            // receives the tap position.
            if (NavigationWorkflow.NAVIGATION_MODE || NavigationWorkflow.PRE_NAVIGATION_MODE) {
                if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                    NavigationWorkflow.getInstance().stopCounterForNavigationScreen();
                }
            } else {
                // signal this state towards the activity
                notifyActionDoubleTap(e.getX(), e.getY());
                consumed = true;
            }
            return consumed;
        }

        /**
         * Method called on a long tap: drops a grey pin and starts reverse geocoding for its position
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (!NavigationWorkflow.NAVIGATION_MODE && !NavigationWorkflow.PRE_NAVIGATION_MODE) {
                if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                    NavigationWorkflow.getInstance().stopCounterForNavigationScreen();
                }
                ForeverMapApplication currentApp = (ForeverMapApplication) context.getApplicationContext();
                // The pin is dropped only outside onboard address browser mode, only while the
                // touch is still armed, and only at zoom 5 or above.
                if (!currentApp.isInOnboardAddressBrowserMode() && canLongTap && !(getZoomLevel() < 5)) {
                    canLongTap = false;
                    MapSurfaceView.this.deleteCustomPoi(GREY_PIN_ICON_ID);
                    mapPopup.setVisibility(View.GONE);
                    mapPopup.setInflated(false);
                    // The renderer returns longitude first and latitude second, which fill the new
                    // temporary place.
                    double[] coord = mapRenderer.screentogps(e.getX(0), e.getY(0));
                    temporaryPlace = new Place();
                    temporaryPlace.setLongitude(coord[0]);
                    temporaryPlace.setLatitude(coord[1]);
                    ((MapWorkflowActivity) context).beginReverseGeocoding(temporaryPlace, false, true);
                    //delete place in case of long tap to not compute this point next time
                    currentApp.setPlace(null);
                    super.onLongPress(e);
                }
            }
        }

        /**
         * Method called on a single tap: handles taps on the popup, the current position, clusters and pois
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In overview, panning and pre-navigation, taps only stop the pre-navigation
            // countdown, and during navigation they toggle tapping mode. Otherwise the tap is
            // checked in turn against the popup's navigation button, the popup, the user position,
            // clusters and a single POI.
            if (NavigationWorkflow.OVERVIEW_MODE || NavigationWorkflow.PANNING_MODE || NavigationWorkflow.PRE_NAVIGATION_MODE) {
                if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
                    NavigationWorkflow.getInstance().stopCounterForNavigationScreen();
                }
            } else if (NavigationWorkflow.NAVIGATION_MODE) {
                if (!NavigationWorkflow.TAPPING_MODE) {
                    NavigationWorkflow.getInstance().startTappingMode();
                } else {
                    NavigationWorkflow.getInstance().cancelTappingMode();
                }
            } else {
                if (OverlayItem.isNavigationClicked(mapPopup, e.getX(0), e.getY(0))) {
                    //if the navigation is clicked
                    if (mapPopup.getLeftImageId() == R.drawable.icon_menu_navigate) {
                        mapSurfaceListener.notifyNavigationClicked(null);
                        return true;
                    } else if (mapPopup.getLeftImageId() == R.drawable.button_quickroute) {
                        mapSurfaceListener.notifyRouteClicked();
                        return true;
                    }
                }
                if (OverlayItem.isPopupClicked(mapPopup, e.getX(0), e.getY(0))) {
                    mapSurfaceListener.notifyPopupClicked(true);
                } else {
                    if (BaseActivity.lastUserPosition != null) {
                        double[] screenCoord = GPSToScreen(BaseActivity.lastUserPosition.getLongitude(),
                                BaseActivity.lastUserPosition.getLatitude());
                        // A hit needs both axes within 40 pixels of the drawn position. A tap at
                        // 500, 800 with the position at 530, 770 is off by 30 and 30, so it
                        // counts.
                        if (Math.abs(e.getX(0) - screenCoord[0]) < 40 && Math.abs(e.getY(0) - screenCoord[1]) < 40) {
                            Place p = new Place();
                            p.setName(context.getResources().getString(R.string.current_position_label));
                            p.setLongitude(BaseActivity.lastUserPosition.getLongitude());
                            p.setLatitude(BaseActivity.lastUserPosition.getLatitude());
                            double[] mercatorCoord = gpsToMercator(BaseActivity.lastUserPosition.getLongitude(), BaseActivity.lastUserPosition.getLatitude());
                            p.setMercatorX(mercatorCoord[0]);
                            p.setMercatorY(mercatorCoord[1]);
                            notifyTapOnPOI(p, false);
                            return true;
                        }
                    }
                    boolean tapOnCluster = false;
                    byte[] mapClusterPoisTypesContent = mapRenderer.getclustermappois(e.getX(0), e.getY(0));
                    DataInputStream disMapPois = new DataInputStream(new ByteArrayInputStream(mapClusterPoisTypesContent));
                    ArrayList<Place> listItems = new ArrayList<>();
                    int noMapElements = 0;
                    try {
                        // Map cluster stream: an int count, then for each entry an int name length
                        // followed by a record read by readTappedPlaceInformation.
                        noMapElements = StreamReader.readInt(disMapPois);
                        if (noMapElements > 0) {
                            tapOnCluster = true;
                            for (int i = 0; i < noMapElements; i++) {
                                int nameLength = StreamReader.readInt(disMapPois);
                                Place p = readTappedPlaceInformation(nameLength, disMapPois, true);
                                // A missing name is replaced by the string resource named
                                // category_ plus the type, for example category_12, when that
                                // resource exists.
                                if ((p.getName() == null) || p.getName().trim().equals("")) {
                                    int typeId = mapApp.getResources().
                                            getIdentifier("category_" + Integer.toString(p.getType()), "string",
                                                    mapApp.getPackageName());
                                    if (typeId != 0) {
                                        p.setName(mapApp.getString(typeId));
                                    }
                                }
                                listItems.add(p);
                            }
                        } else {
                            noMapElements = 0;
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    byte[] customClusterPoisTypesContent = mapRenderer.getclustercustompois(e.getX(0),
                            e.getY(0));
                    DataInputStream disCustomPois = new DataInputStream(new ByteArrayInputStream(customClusterPoisTypesContent));
                    int noCustomElements;
                    try {
                        // Custom cluster stream: an int count, then one int custom POI id per
                        // entry; ids with no known place are skipped.
                        noCustomElements = StreamReader.readInt(disCustomPois);
                        if (noCustomElements > 0) {
                            tapOnCluster = true;
                            for (int i = 0; i < noCustomElements; i++) {
                                int placeId = StreamReader.readInt(disCustomPois);
                                Place placeForId = mapApp.getPlaceForId(placeId);
                                if (placeForId != null) {
                                    listItems.add(placeForId);
                                }
                            }
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (tapOnCluster) {
                        int[] clusterIndexInfo = mapRenderer.getclustercenterindex(e.getX(0),
                                e.getY(0));
                        ArrayList<Place> clusterList = new ArrayList<>();
                        // The first value tells whether the centre item is a map entry (0) or a
                        // custom entry (1). Custom indexes are offset by noMapElements, because
                        // map entries come first in listItems.
                        if (clusterIndexInfo[0] == 0) {
                            clusterList.add(0, listItems.get(clusterIndexInfo[1]));
                            listItems.remove(clusterIndexInfo[1]);
                        } else if (clusterIndexInfo[0] == 1) {
                            clusterList.add(0, listItems.get(clusterIndexInfo[1] + noMapElements));
                            listItems.remove(listItems.get(clusterIndexInfo[1] + noMapElements));
                        }
                        // A cluster whose only item was the centre leaves listItems empty and
                        // falls through to the single-POI check below.
                        if (!listItems.isEmpty()) {
                            // The centre item stays first, the rest follow in priority order, and
                            // the list passed on is capped at 15 items.
                            Collections.sort(listItems, Place.PRIORITY_COMPARATOR);
                            Iterator<Place> sortedClusterElements = listItems.iterator();
                            while (sortedClusterElements.hasNext()) {
                                clusterList.add(sortedClusterElements.next());
                            }
                            ArrayList<Place> firstItems = new ArrayList<>();
                            //keep at most 15 elements
                            if (clusterList.size() >= 15) {
                                firstItems.addAll(clusterList.subList(0, 15));
                            } else {
                                firstItems = clusterList;
                            }
                            if (clusterList.size() > 1) {
                                // open the cluster list
                                notifyTapOnCluster(firstItems);
                                return true;
                            } else {
                                notifyTapOnPOI(firstItems.get(0), false);
                                return true;
                            }
                        }
                    }
                    //if the tap is not on a cluster, check for single elems
                    byte[] content = mapRenderer.getpoi(e.getX(0), e.getY(0));
                    DataInputStream disTappedPoi = new DataInputStream(new ByteArrayInputStream(content));
                    int firstByte = -3;
                    try {
                        firstByte = StreamReader.readInt(disTappedPoi);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (firstByte >= 0) {
                        Place p = readTappedPlaceInformation(firstByte, disTappedPoi, false);
                        // When custom POIs are registered at the same Mercator position, the first
                        // registered place is reported instead of the map POI.
                        List<Integer> idsAtPos = mapApp.getCustomPoiIdsForPosition(p.getMercatorX(), p.getMercatorY());
                        if (idsAtPos != null && !idsAtPos.isEmpty()) {
                            notifyTapOnPOI(mapApp.getPlaceForId(idsAtPos.get(0)), false);
                        } else {
                            if (p.getName() == null || p.getName().trim().equals("")) {
                                ForeverMapApplication app = (ForeverMapApplication) context.getApplicationContext();
                                int typeId = app.getResources().
                                        getIdentifier("category_" + Integer.toString(p.getType()), "string",
                                                app.getPackageName());
                                if (typeId != 0) {
                                    p.setName(app.getString(typeId));
                                }
                            }
                            notifyTapOnPOI(p, false);//info about the POI
                            return true;
                        }
                    } else if (firstByte == -1) {
                        int tappedPoiId = -1;
                        try {
                            tappedPoiId = StreamReader.readInt(disTappedPoi);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // The id is matched against the fixed pins first, then favorites, search
                        // results and recents; an unknown id reports a tap that hit no popup.
                        if (mapApp.getUserPositionPlace() != null && tappedPoiId == BLUE_PIN_ICON_ID) {
                            notifyTapOnPOI(mapApp.getUserPositionPlace(), true);
                        } else if (tappedPoiId == GREY_PIN_ICON_ID) {
                            // The grey pin resolves to temporaryPlace first and falls back to the
                            // application's place.
                            if (temporaryPlace != null) {
                                notifyTapOnPOI(temporaryPlace, true);
                            } else if (mapApp.getPlace() != null) {
                                notifyTapOnPOI(mapApp.getPlace(), true);
                            }
                        } else if (tappedPoiId == RED_PIN_ICON_ID) {
                            notifyTapOnPOI(((ForeverMapApplication) context.getApplicationContext()).getDestinationRoutingPlace(), true);
                        } else if (tappedPoiId == GREEN_PIN_ICON_ID) {
                            notifyTapOnPOI(((ForeverMapApplication) context.getApplicationContext()).getStartRoutingPlace(), true);
                        } else if (mapApp.getFavorites().get(tappedPoiId) != null) {
                            notifyTapOnPOI(mapApp.getFavorites().get(tappedPoiId).getPlace(), false);
                        } else if (mapApp.getSearchResults().get(tappedPoiId) != null) {
                            notifyTapOnPOI(mapApp.getSearchResults().get(tappedPoiId), false);
                        } else if (mapApp.getRecents().get(tappedPoiId) != null) {
                            notifyTapOnPOI(mapApp.getRecents().get(tappedPoiId).getPlace(), false);
                        } else {
                            mapSurfaceListener.notifyPopupClicked(false);
                        }
                    } else if (firstByte == -2) {
                        mapSurfaceListener.notifyPopupClicked(false);
                    }
                }
            }
            return true;
        }
    }
}
