/*
 * Drives a native map engine from a GLSurfaceView: the renderer callbacks run on the render
 * thread, while touch events, drags and zooms add pan, scale and rotation deltas to fields that
 * the next onDrawFrame applies through the native transform and then resets. The first
 * onSurfaceCreated registers the private callback methods by name and initializes the engine;
 * later surface creations only reset its EGL context. Native callbacks for refresh, route
 * completion, rerouting, search, downloads and guidance are forwarded to the MapSurfaceView.
 * Requests made off the render thread, such as a style switch or a screen capture, only set flags
 * that the next frame consumes. A finger lift shortly after a drag starts a Handler-driven inertia
 * pan that replays shrinking drag steps.
 */
package com.zentatec.ngx;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.map.MultisampleConfigChooser;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL renderer class
 */
public class MapRenderer implements GLSurfaceView.Renderer {

    /**
     * Static flag shared by all instances and set outside this class; onDrawFrame writes the
     * visible bounding box and angle to preferences only once it is true.
     */
    public static boolean initialPositionWasSet;

    static {
        // Runs once when the class is initialized, before any instance exists, so the library
        // behind every native method below is loaded before a renderer can be constructed.
        System.loadLibrary("ngnative");
    }

    /**
     * True from the constructor until the first onSurfaceCreated finishes native setup; later
     * surface creations see false and only reset the EGL context instead of initializing the
     * engine again.
     */
    private boolean mInit;

    /**
     * Surface size in pixels; starts from the constructor arguments, is replaced in
     * onSurfaceChanged, and is used for the viewport, the pinch center and the capture size.
     */
    private int width;

    private int height;

    /**
     * Midpoint of the two fingers at the second pointer's down event, stored relative to the
     * screen center; zoom uses it to shift the pan while scaling.
     */
    private int m_originX;

    private int m_originY;

    /**
     * Half of width and height at the last second-finger down, used only to turn the pinch
     * midpoint into center-relative coordinates.
     */
    private int m_centerX;

    private int m_centerY;

    /**
     * Pan accumulated since the last frame, in pixels divided by density; onDrawFrame passes it to
     * transform and then sets it back to 0.
     */
    private float deltaX = 0;

    private float deltaY = 0;

    /**
     * Multiplicative zoom accumulated since the last frame, where 1 means no change; zoom calls of
     * 1.1 and 1.2 before one frame give 1.32.
     */
    private float deltaScale = 1.0F;

    /**
     * Rotation in degrees accumulated by two-finger moves since the last frame; cleared after each
     * frame and whenever the fingers come closer than rotationLimit.
     */
    private double deltaCourse = 0;

    /**
     * Last two-finger angle in degrees, or -360 for no previous reading; atan2 gives angles in
     * -180..180, so -360 never occurs as a real reading.
     */
    private double currentAngle = -360;

    /**
     * Finger distance recorded when an extra pointer goes down.
     */
    private float currentDistance;

    /**
     * Set on the first finger down and cleared when any extra finger lifts; drag moves the map
     * only while it is true, unless the onboard address browser or map centering is active.
     */
    private boolean m_ContinueTouch;
    /**
     * The path for the scheme files directory
     */
    private final String resourcesPath;

    /**
     * The path for the styles files directory
     */
    private final String stylesPath;
    /**
     * The map files path
     */
    private final String mapsPath;

    /**
     * The screen density
     */
    private final float density;

    /**
     * The map surface view, the parent view
     */
    private final MapSurfaceView mapView;

    /**
     * May be null; consulted only in onDrawFrame to decide whether the coverage bit joins the
     * clear mask.
     */
    private final MultisampleConfigChooser mConfigChooser;

    /**
     * Set by reroutingcallback and cleared by routecompletecallback or setReroutingFinished; while
     * set, route state updates are not forwarded and a completed route is reported as a finished
     * reroute.
     */
    private boolean reroutingStarted;

    private final long cacheLimit;

    private final boolean isOnlineMode;

    private final float[] previousX;

    private final float[] previousY;

    /**
     * Set by requestCapture from any thread and consumed by the next onDrawFrame, where the GL
     * context needed for reading pixels is current.
     */
    private boolean screenCaptureRequested;

    /**
     * Last captured frame; null until the first capture completes, then replaced by each later
     * capture.
     */
    private Bitmap mapBitmap;

    /**
     * Set by switchStyle and consumed on the next frame, so the native style switch runs on the
     * render thread.
     */
    private boolean switchStyle;

    private final ForeverMapApplication fma;

    private final ApplicationPreferences appPrefs;

    /**
     * Minimum finger distance in pixels for two-finger rotation: 100 scaled by density, so 200 px
     * at density 2.
     */
    private final float rotationLimit;

    /**
     * Changed through activateRotateMap; when false, two-finger moves neither rotate nor request a
     * render.
     */
    private boolean canRotateMap;

    /**
     * True while the inertia runnable is scheduled; onTouchEvent stops inertia on any new event,
     * and onDrawFrame skips saving the bounding box meanwhile.
     */
    private boolean inertiaPanInProgress;

    /**
     * Time of the last drag with a nonzero delta; a finger lift within MAX_TIME_FOR_PAN_INERTIA
     * milliseconds of it starts inertia.
     */
    private long lastDragTime;

    /**
     * Last nonzero drag delta in raw pixels, taken as the starting step of an inertia pan and
     * reset to 0 when that pan ends.
     */
    private float lastDeltaX;

    private float lastDeltaY;

    private Handler inertiaPanningHandler;

    /**
     * Checked by the inertia runnable after each step; when true the runnable stops without
     * reposting and clears the flag.
     */
    private boolean inertiaPanInterruptRequested;

    /**
     * Milliseconds; serves both as the finger-lift threshold for inertia and as the delay between
     * inertia steps.
     */
    private static final long MAX_TIME_FOR_PAN_INERTIA = 60;

    /**
     * Wall-clock time at the end of the previous frame, used to measure frame duration.
     */
    private long mFrameStart;

    /**
     * Ring buffer of the last 12 frame durations in seconds; m_FrameValue keeps their running sum,
     * so each frame updates the average with one subtraction and one addition.
     */
    private final double[] m_Frames;

    /**
     * Next slot to overwrite in m_Frames, kept in 0..11.
     */
    private int m_Frameindex;

    private double m_FrameValue = 0;

    /**
     * Holds the raw duration of the current frame and is then overwritten with the 12-frame
     * average.
     */
    private double m_FrameTime;

    private boolean isDirty;

    public MapRenderer(final String resourcesPath, final String schemesPath, final String mapsPath, final float density, final int width, final int height, final MapSurfaceView mapView,
            final MultisampleConfigChooser configChooser, final long cacheLimit, final boolean isOnlineMode) {

        super();
        m_Frameindex = 0;
        this.resourcesPath = resourcesPath;
        stylesPath = schemesPath;
        this.mapsPath = mapsPath;
        this.density = density;
        this.width = width;
        this.height = height;
        this.mapView = mapView;
        this.cacheLimit = cacheLimit;
        this.isOnlineMode = isOnlineMode;
        previousX = new float[2];
        previousY = new float[2];
        m_Frames = new double[12];

        for (int j = 0; j < m_Frames.length; j++) {
            m_Frames[j] = 0.0f;
        }
        // Marks the engine as not yet initialized, so the first onSurfaceCreated runs the full
        // native setup.
        mInit = true;
        mConfigChooser = configChooser;

        // Requires BaseActivity.currentActivity to be set at construction; its application context
        // is cast to ForeverMapApplication, which supplies preferences, the map mode and the
        // browser mode.
        fma = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        appPrefs = fma.getApplicationPreferences();
        rotationLimit = 100 * density;

    }

    /**
     * Runs once per frame on the render thread in this order: pending style switch, the
     * accumulated deltas fed to transform and cleared, viewport and render, then bounding box
     * saving, capture and frame timing.
     */
    @Override
    public void onDrawFrame(final GL10 gl) {
        // The clear runs only when the device-type preference differs from the value checked here
        // and the build is not the one manufacturer and model pair checked on the next line.
        if (!appPrefs.getStringPreference("deviceTypeChoosen").equals("stylesnglow.json")) {
            if (!(android.os.Build.MANUFACTURER.equals("samsung") && android.os.Build.MODEL.equals("Nexus 4"))) {
                int clearMask = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;

                if (mConfigChooser != null && mConfigChooser.usesCoverageAa()) {
                    // coverage buffer bit (NV coverage anti-aliasing)
                    clearMask |= 0x8000;
                }
                gl.glClear(clearMask);
            }
        }
        // Style paths and device type are read again from the current activity when the switch
        // runs, so a style chosen before switchStyle() was called is the one applied; the flag is
        // cleared after the native call returns.
        if (switchStyle) {
            String stylesFilesPathString = ForeverMapUtils
                    .getStylesFilesPath((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext());
            String styleFileNameString = ForeverMapUtils
                    .getCurrentStyleFile((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext());
            int deviceType = ForeverMapUtils.getDeviceType(BaseActivity.currentActivity);
            switchstyle(stylesFilesPathString, stylesFilesPathString + styleFileNameString, deviceType);
            switchStyle = false;
            // With automatic night mode enabled, the day/night alarm is set again after every
            // style switch.
            if (appPrefs.getBooleanPreference("autoNight")) {
                ((BaseActivity) BaseActivity.currentActivity).setAlarmForDayNightMode();
            }

        }
        // apply the accumulated pan, zoom and rotation
        transform(deltaX, deltaY, deltaScale, (float) deltaCourse);

        // Reports the same density-scaled deltas that transform just received, with false as the
        // last argument; this runs every frame, even when the deltas are 0.
        mapView.notifyActionPann(deltaX, deltaY, false);

        // Setting the identity values (no shift, scale 1, no rotation) keeps a delta from being
        // applied twice; gestures that arrive before the next frame accumulate from here.
        deltaX = 0;
        deltaY = 0;
        deltaScale = 1;
        deltaCourse = 0;

        // The viewport is set each frame from the current width and height, so a size stored by
        // onSurfaceChanged takes effect on the next frame.
        setviewport(0, 0, width, height);
        // A false result is reported to the view as drawing started and true as drawing stopped;
        // only a true result leads to saving the view region.
        final boolean hasRendered = render();

        if (!hasRendered) {
            mapView.notifyStartDrawingOnTheMap();
        } else {
            mapView.notifyStopDrawingOnTheMap();
            // Saves xMin, yMin, xMax, yMax from the view and the native angle; skipped before the
            // initial position is set and during inertia, so the moving frames of an inertia pan
            // are not written to preferences.
            if (BaseActivity.currentActivity != null && initialPositionWasSet && !inertiaPanInProgress) {
                final double[] coordinates = mapView.getBoundingBox();
                appPrefs.setPreference("xMinBoundingBox", (float) coordinates[0]);
                appPrefs.setPreference("yMinBoundingBox", (float) coordinates[1]);
                appPrefs.setPreference("xMaxBoundingBox", (float) coordinates[2]);
                appPrefs.setPreference("yMaxBoundingBox", (float) coordinates[3]);
                appPrefs.setPreference("angleBoundingBox", getangle());
                appPrefs.savePreferences();
            }
        }

        // The capture follows render, so the pixels read belong to this frame; notifyAll then
        // wakes any thread waiting on the mapView monitor, which can fetch the result through
        // getMapBitmap.
        if (screenCaptureRequested) {
            buildBitmap(gl);
            screenCaptureRequested = false;
            synchronized (mapView) {
                mapView.notifyAll();
            }
        }

        final long fAfterDateMiliSecs = System.currentTimeMillis();
        final long fDiffMilisecs = fAfterDateMiliSecs - mFrameStart;

        mFrameStart = fAfterDateMiliSecs;
        m_FrameTime = fDiffMilisecs / 1000.0;

        // Running-average example: with every slot at 0.016 s the sum is 0.192; a 0.040 s frame
        // replaces one 0.016 slot, so the sum becomes 0.216 and the average 0.018 s.
        m_FrameValue -= m_Frames[m_Frameindex];
        m_Frames[m_Frameindex++] = m_FrameTime;
        m_FrameValue += m_FrameTime;
        // Wraps the post-incremented index, so slot 11 is followed by slot 0.
        m_Frameindex %= 12;
        m_FrameTime = m_FrameValue / 12.0f;

        final double updateTime = getupdatetime() / 1000.0f;
        final float currentZoom = getzoom();
        if (String.valueOf(false).equals(String.valueOf(true))) {
            mapView.updateDebugInfo(m_FrameTime, currentZoom, updateTime);
        }

    }

    /**
     * Called after onSurfaceCreated and after each later size change; the view gets the
     * orientation notice on every call, including the first.
     */
    @Override
    public void onSurfaceChanged(final GL10 gl, final int newWidth, final int newHeight) {
        height = newHeight;
        width = newWidth;
        // The size is stored before transform so that the next setviewport in onDrawFrame uses the
        // new surface size. The deltas applied here are cleared, so the next frame does not apply
        // them again.
        transform(deltaX, deltaY, deltaScale, (float) deltaCourse);
        deltaX = 0;
        deltaY = 0;
        deltaScale = 1;
        deltaCourse = 0;

        mapView.notifyScreenOrientationChanged();
    }

    /**
     * The first call initializes the engine with callbacks, paths, caches and online mode; later
     * calls, made for a new EGL context, only reset the native context. Both paths then apply
     * pending deltas, set matched mode, enable position smoothing and tell the view the surface
     * exists.
     */
    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        if (mInit) {
            // callback class path and names
            setup("com/zentatec/ngx/MapRenderer", "refreshcallback", "routecompletecallback", "downloadcallback", "searchfinishcallback", "requestdownloadcallback");
            setupnavigation("com/zentatec/ngx/MapRenderer", "updateroutestate", "reroutingcallback", "destinationreached", "speedexceeded", "signalnewadvice", "audioplayerplayfile", "audioplayercheck");

            String styleFileNameString = ForeverMapUtils
                    .getCurrentStyleFile((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext());
            String nativeLanguage = appPrefs.getStringPreference("selectedLanguage");
            // The routing server base is read from the connection table at index 5 and logged
            // once.
            String routingServer = HTTPRequest.getInstance().getConnectionUrlBase(5);
            // Cache sizes passed to init: 16 * 1024 * 1024 for the UI cache, 4 * 1024 * 1024 for
            // POIs, and the literal 33554432 (32 * 1024 * 1024) as shapesCacheSize.
            int uiCacheSize = 16 * 1024 * 1024;
            int poiCacheSize = 4 * 1024 * 1024;
            Logging.writeLog("MapRenderer", " routing server " + routingServer, 0);

            int deviceType = ForeverMapUtils.getDeviceType(BaseActivity.currentActivity);

            // Arguments match the native declaration by position: the scheme is the styles
            // directory plus the current style file name, width and height are still the
            // constructor values because onSurfaceChanged has not run, and true, 7, true fill
            // online, maxasync and home.
            init(resourcesPath, stylesPath, stylesPath + styleFileNameString, mapsPath, ForeverMapUtils.getConfigAdvisorFolderPath(BaseActivity.currentActivity),
                    ForeverMapUtils.getAdvisorFolderPath(BaseActivity.currentActivity), ForeverMapUtils.getVisualAdvisorFolderPath(BaseActivity.currentActivity), "http://cache.tiles.example/ngxmaps/v8_1/",
                    routingServer, density, width, height, true, 7, true, nativeLanguage, deviceType, uiCacheSize, 33554432, poiCacheSize);

            registercoredump(Environment.getExternalStorageDirectory() + "/ForeverMap/NavigationLogs/");
            // init received a literal true for online; the configured mode replaces it here,
            // followed by the cache limit given to the constructor.
            setonline(isOnlineMode);
            setcachelimit(cacheLimit);

            // Any nonzero device type turns on searching from files.
            if (deviceType != 0) {
                setsearchfromfiles(true);
            }

            // Later surface creations take the else branch and skip the setup above.
            mInit = false;
        } else {
            reseteglcontext();
        }
        transform(deltaX, deltaY, deltaScale, (float) deltaCourse);

        // Matched mode follows NavigationWorkflow.NAVIGATION_MODE as it stands when the surface is
        // created.
        if (NavigationWorkflow.NAVIGATION_MODE) {
            setmatchedmode(true);

        } else {
            setmatchedmode(false);
        }

        usepositionsmoothing(true);

        mapView.notifySurfaceCreated();

    }

    /**
     * The search finish callback
     */
    private void searchfinishcallback() {
        // Called from native code under the name registered in setup; the result bytes start with
        // an int count read by StreamReader, followed by that many Place records read in order.
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(getsearchresults()));
        try {
            final int noElements = StreamReader.readInt(stream);

            final ArrayList<Place> results = new ArrayList<Place>();
            for (int i = 0; i < noElements; i++) {
                final Place iterPlace = Place.readFromInputStream(stream);
                // Records that decode to null are dropped, so the list can be shorter than the
                // count.
                if (iterPlace != null) {
                    results.add(iterPlace);
                }
            }
            mapView.getNBSearchListener().notifyReceivedSearchResults(results);

        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The download called back when download start and finish
     */
    private void downloadcallback(boolean isdownloaded, boolean isDownloadfail) {
        // The first flag chooses between the download-started and download-finished notices; the
        // failure flag is checked on its own, so a failure also gets one of those two notices
        // first.
        if (isdownloaded) {
            mapView.notifyDownloadTiles();
        } else {
            mapView.notifyDownloadTilesFinished();
        }
        if (isDownloadfail) {
            mapView.notifyDownloadFail();
        }
    }

    /**
     * The values equal MotionEvent.ACTION_DOWN through ACTION_POINTER_UP, so the masked action can
     * be matched against them directly.
     */
    private final static int K_MOTION_DOWN = 0;

    private final static int K_MOTION_UP = 1;

    private final static int K_MOTION_MOVE = 2;

    private final static int K_MOTION_CANCEL = 3;

    private final static int K_MOTION_OUTSIDE = 4;

    private final static int K_MOTION_POINTER_DOWN = 5;

    private final static int K_MOTION_POINTER_UP = 6;


    /**
     * Handles gesture state only: rotation and pinch origin from two-finger events, touch
     * continuity, and inertia start on lift. Pan offsets and scale factors are not computed here
     * but arrive through drag and zoom. Every event is consumed by returning true.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger moved.
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        final int pointerCount = event.getPointerCount();

        // Any event, even a new finger down, stops a running inertia pan before it is handled.
        if (inertiaPanInProgress) {
            stopInertiaPanning();
        }

        switch (action) {
        case K_MOTION_MOVE:
            if (pointerCount >= 2 && canRotateMap) {
                final float newDistance = calcDistance(event);
                // At density 2 the fingers must be more than 200 px apart to rotate; a closer pair
                // resets the angle and pending rotation, so rotating does not resume from an old
                // angle.
                if (newDistance > rotationLimit) {
                    final double newAngle = Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1));
                    final double newDegreeAngle = Math.toDegrees(newAngle);
                    // The first reading after a reset only records the angle; later readings add
                    // the change, so going from 10 to 4 degrees adds 6 to deltaCourse. Changes of
                    // 90 degrees or more, as when atan2 wraps between 180 and -180, are not added,
                    // and only the new angle is stored.
                    if (currentAngle != -360 && Math.abs(currentAngle - newDegreeAngle) < 90) {
                        deltaCourse += (currentAngle - newDegreeAngle);
                        mapView.notifyRotateMap((float) (currentAngle - newDegreeAngle));
                    }
                    currentAngle = (float) newDegreeAngle;

                } else {
                    currentAngle = -360.0f;
                    deltaCourse = 0;
                }
                // A render is requested on every two-finger move, even when no rotation was added.
                mapView.requestRender();
            }
            break;
        case K_MOTION_DOWN:
            // Only a first finger down enables dragging. The flag survives that finger's lift and
            // is cleared when any extra finger lifts, so after a two-finger gesture drags are
            // ignored until the next first-finger down.
            m_ContinueTouch = true;

            break;
        case K_MOTION_POINTER_DOWN:
            // Recorded even with one pointer, in which case calcDistance returns 0.
            currentDistance = calcDistance(event);

            if (pointerCount >= 2) {
                // On a 1080x1920 surface with fingers at (400,800) and (600,1000), the midpoint is
                // (500,900) and the stored origin is (-40,-60) from the center.
                m_originX = (int) ((event.getX(0) + event.getX(1)) / 2.0f);
                m_originY = (int) ((event.getY(0) + event.getY(1)) / 2.0f);
                m_centerX = width / 2;
                m_centerY = height / 2;
                m_originX -= m_centerX;
                m_originY -= m_centerY;
            }
            break;
        case  K_MOTION_POINTER_UP:
            // Clears pending pan and zoom and the angle reading, but leaves deltaCourse for the
            // next frame.
            m_ContinueTouch = false;
            currentAngle = -360;
            deltaX = 0;
            deltaY = 0;
            deltaScale = 1;
            break;
        case K_MOTION_UP:
            // diff is the time since the last nonzero drag; a single pointer lifting 40 ms after
            // it starts inertia and one lifting after 80 ms does not. The pending deltas are then
            // cleared, but lastDeltaX and lastDeltaY stay for the inertia runnable.
            final long diff = System.currentTimeMillis() - lastDragTime;

            if (event.getPointerCount() == 1 && diff < MAX_TIME_FOR_PAN_INERTIA) {
                startInertiaPanning(diff);
            }
            deltaX = 0;
            deltaY = 0;
            deltaScale = 1;
            currentAngle = -360;
            break;

        case K_MOTION_CANCEL:
        case K_MOTION_OUTSIDE:
        default:
            break;
        }

        return true;
    }

    /**
     * Executed on touch move with one finger
     * @param dX
     * @param dY
     */
    public void drag(float dX, float dY, final boolean panWithoutZoom) {
        // In navigation mode outside every listed sub-mode, a drag only starts panning mode and
        // moves nothing; in overview mode drags are ignored entirely.
        if (NavigationWorkflow.NAVIGATION_MODE && !NavigationWorkflow.PANNING_MODE && !NavigationWorkflow.OVERVIEW_MODE && !NavigationWorkflow.SETTINGS_MODE
                && !NavigationWorkflow.ROUTE_INFO_MODE && !NavigationWorkflow.ROADBLOCK_MODE && !NavigationWorkflow.CONTRIBUTE_MODE && !NavigationWorkflow.CONTRIBUTE_FEEDBACK_MODE
                && !NavigationWorkflow.CONTRIBUTE_SPEEDLIMIT_FEEDBACK_MODE) {
            NavigationWorkflow.getInstance().startPanningMode();
        } else if (!NavigationWorkflow.OVERVIEW_MODE) {

            boolean mapIsCentering = false;
            if (BaseActivity.currentActivity instanceof MapWorkflowActivity) {
                final MapWorkflowActivity mapWorkflowActivity = (MapWorkflowActivity) BaseActivity.currentActivity;
                if (mapWorkflowActivity.isMapCentering()) {
                    mapIsCentering = true;
                }
            }

            // Movement needs an active touch, the onboard address browser, or a map workflow that
            // is centering.
            if (m_ContinueTouch || fma.isInOnboardAddressBrowserMode() || mapIsCentering) {
                // Only nonzero deltas update the inertia step and timestamp, so a final
                // zero-length move does not restart the inertia timer.
                if (dX != 0 || dY != 0) {
                    lastDeltaX = dX;
                    lastDeltaY = dY;
                    lastDragTime = System.currentTimeMillis();
                }

                // While centering, transform runs at once on the calling thread instead of through
                // the per-frame deltas. Otherwise deltas accumulate only when panning without zoom
                // or in map mode 0, divided by density, so 30 px at density 2 adds 15. The view is
                // notified with the raw pixel deltas.
                if (mapIsCentering) {
                    transform(dX / density, dY / density, 1.0f, 0);
                } else if (panWithoutZoom || fma.getMapMode() == 0) {
                    deltaX += dX / density;
                    deltaY += dY / density;
                }
                mapView.requestRender();
                mapView.notifyActionPann(dX, dY, panWithoutZoom && !mapIsCentering);
            }
        }
    }

    /**
     * Scales compound in deltaScale until the next frame. In map mode 0 the pan shifts by the
     * pinch origin times (1 - dScale): an origin 100 px right of center with dScale 1.1 gives
     * (int)(-10.0) = -10, so deltaX drops by 10 / density. A scale of exactly 1 requests no
     * render.
     */
    public void zoom(final float dScale) {
        deltaScale *= dScale;

        if (dScale != 1) {

            if (fma.getMapMode() == 0) {
                final int anchorX = (int) (m_originX * (1 - dScale));
                final int anchorY = (int) (m_originY * (1 - dScale));
                deltaX += anchorX / density;
                deltaY += anchorY / density;
            }
            mapView.requestRender();
            mapView.notifyActionZoom();
        }
    }

    /**
     * Distance in pixels between the first two pointers; 0 with a single pointer, so a rotation
     * check treats one finger as closer than rotationLimit.
     */
    private float calcDistance(final MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        float result = 0.0f;

        if (pointerCount > 1) {
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            result = FloatMath.sqrt((x * x + y * y));
        }

        return result;
    }


    /**
     * Starts inertial pan
     * @param diff
     */
    private void startInertiaPanning(final long diff) {
        // From onTouchEvent, diff is always below MAX_TIME_FOR_PAN_INERTIA, so steps are
        // MAX_TIME_FOR_PAN_INERTIA ms apart; a larger diff would itself be used as the spacing.
        final boolean skipInertia = diff < MAX_TIME_FOR_PAN_INERTIA;

        // The Handler is created on the first call and bound to the calling thread's looper, so
        // later steps and stopInertiaPanning use the same queue.
        if (inertiaPanningHandler == null) {
            inertiaPanningHandler = new Handler();
        }

        // The runnable takes lastDeltaX and lastDeltaY when it is built and makes 15 drag calls,
        // each delta shrinking by one fifteenth of the start, so a start of 30 px gives drags of
        // 30, 28, ..., 2. Passing panWithoutZoom true means map mode 0 is not required, though
        // drag's other checks still apply.
        final Runnable dragMap = new Runnable() {

            private int currentStep = 15;

            private float currentDeltaX = lastDeltaX;
            private float currentDeltaY = lastDeltaY;

            private final float stepX = lastDeltaX / 15;
            private final float stepY = lastDeltaY / 15;

            @Override
            public void run() {
                drag(currentDeltaX, currentDeltaY, true);
                currentDeltaX -= stepX;
                currentDeltaY -= stepY;
                currentStep--;

                // On the last step or an interrupt, the in-progress flag and the starting step are
                // reset and nothing is posted again.
                if (inertiaPanInterruptRequested || currentStep <= 0) {
                    inertiaPanInterruptRequested = false;
                    inertiaPanInProgress = false;
                    lastDeltaX = 0;
                    lastDeltaY = 0;
                } else {
                    inertiaPanningHandler.postDelayed(this, skipInertia ? MAX_TIME_FOR_PAN_INERTIA : diff);
                }
            }
        };

        // The interrupt flag is cleared before posting, so a stop requested before this start does
        // not end the new pan at its first step.
        inertiaPanInterruptRequested = false;
        inertiaPanInProgress = true;
        inertiaPanningHandler.post(dragMap);
    }

    /**
     * Stops inertial pan
     */
    public void stopInertiaPanning() {
        // Removing every pending callback and message on the handler cancels the next scheduled
        // step; the flag covers a step already running, which would otherwise post itself again.
        inertiaPanInterruptRequested = true;
        inertiaPanInProgress = false;

        if (inertiaPanningHandler != null) {
            inertiaPanningHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void activateRotateMap(final boolean activateMapRotaion) {
        canRotateMap = activateMapRotaion;
    }

    /**
     * Rotation accumulated since the last frame; 0 right after onDrawFrame.
     */
    public double getDeltaCourse() {
        return deltaCourse;
    }

    /**
     * The refresh call back method
     */
    private void refreshcallback() {
        // A native refresh only asks the view for another frame; drawing still happens in
        // onDrawFrame.
        mapView.requestRender();
    }

    /**
     * thisRoute and allRoutes mean complete only when equal to 1. A finished reroute is checked
     * first, then a pending navigation start, then plain route display outside navigation; in
     * navigation with neither of the first two set, nothing is notified.
     */
    private void routecompletecallback(final int distance, final int time, final int status, final int thisRoute, final int allRoutes, final int toll) {

        final boolean thisRouteIsComplete = thisRoute == 1;
        final boolean allRoutesAreComplete = allRoutes == 1;

        if (reroutingStarted && thisRouteIsComplete) {
            mapView.norifyReroutingFinished(distance, time, status);
            reroutingStarted = false;
        } else if (NavigationWorkflow.SHOULD_START_NAVIGATION) {
            mapView.zoomToRoute(100);
            mapView.notifyRouteNavigationCalculationFinished(distance, time, status, thisRouteIsComplete, allRoutesAreComplete);
        } else if (!NavigationWorkflow.NAVIGATION_MODE) {
            mapView.zoomToRoute(100);
            mapView.notifyRouteDrawingFinished(status, distance, time);
        }
    }

    /**
     * Download request callback from the native side; it is ignored
     * @param tileString
     * @param alternativeURL
     */
    private void requestdownloadcallback(final String tileString, final String alternativeURL) {}

    /**
     * This methods updates the routes state
     * @param voiceAdvices
     * @param visualAdvices
     * @param speedInfoValues
     * @param speedInfoStrings
     */
    private void updateroutestate(final String[] voiceAdvices, final String[] visualAdvices, final int[] speedInfoValues, final double[] speedInfoStrings) {
        // Updates are dropped from reroutingcallback until the matching route completion or
        // setReroutingFinished.
        if (!reroutingStarted) {
            mapView.notifyUpdateRoutesState(voiceAdvices, visualAdvices, speedInfoValues, speedInfoStrings);
        }
    }

    /**
     * Initializes the destination reached prompting
     */
    private void destinationreached() {
        mapView.notifyDestinationReached();
    }

    /**
     * Opens the rerouting period that routecompletecallback closes when the new route completes.
     */
    private void reroutingcallback() {

        reroutingStarted = true;
        mapView.notifyReRoutingCallback();
    }

    /**
     * Notifies the map view about an exceeded speed limit
     * @param voiceAdvices
     *            used for sound files
     * @param valid
     */
    private void speedexceeded(final String[] voiceAdvices, final boolean valid) {
        mapView.notifySpeedExceeded(voiceAdvices, valid);
    }

    /**
     * This method is called to notify to update the navigation guidance
     * @param voiceAdvices
     * @param resumeRouteNavigation
     */
    private boolean signalnewadvice(final String[] voiceAdvices, final boolean resumeRouteNavigation) {
        // Always reports true after forwarding the advice to the view.
        mapView.notifySignalNewAdvice(voiceAdvices, resumeRouteNavigation);
        return true;
    }

    /**
     * Both audio callbacks take no action and return false.
     */
    private boolean audioplayerplayfile(final int advices, final boolean mute) {
        return false;
    }

    private boolean audioplayercheck(final String string) {
        return false;
    }

    /**
     * Must run on the render thread with the GL context current, as it does from onDrawFrame. Each
     * call allocates two width * height int arrays, about 16.6 MB together for a 1080x1920
     * surface.
     */
    public void buildBitmap(final GL10 gl) {

        final int b[] = new int[width * height];
        final int bt[] = new int[width * height];
        final IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // swap red and blue channels and flip the image vertically
        int i, k;
        for (i = 0, k = 0; i < height; i++, k++) {
            int pix, pb, pr, pix1;
            for (int j = 0; j < width; j++) {
                pix = b[i * width + j];
                // Example: 0xFF332211 becomes 0xFF112233; the bits under mask 0xff00ff00 stay,
                // bits 16-23 move to 0-7, and bits 0-7 move to 16-23.
                pb = (pix >> 16) & 0xff;
                pr = (pix << 16) & 0xff0000;
                pix1 = (pix & 0xff00ff00) | pr | pb;
                // Row i goes to row height - 1 - i because glReadPixels returns rows bottom-up
                // while a Bitmap stores them top-down; k always equals i.
                bt[(height - k - 1) * width + j] = pix1;

            }
        }
        mapBitmap = Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);

    }

    /**
     * Only sets the flag and requests no render; the bitmap appears after the next frame, and
     * onDrawFrame then notifies threads waiting on mapView.
     */
    public void requestCapture() {

        screenCaptureRequested = true;
    }

    public Bitmap getMapBitmap() {
        return mapBitmap;
    }

    /**
     * Deferred to the next frame and requests no render itself.
     */
    public void switchStyle() {
        switchStyle = true;
    }

    public void setReroutingFinished() {
        reroutingStarted = false;
    }

    /**
     * @param x
     *            the relative X display coordinate (-width/2 , width / 2)
     * @param y
     *            the relative Y display coordinate (-height/2 , height / 2)
     * @return an array of two values [0] -> x, [1] -> y that represents the mercator coordinates
     */
    public native double[] screentomercator(double x, double y);

    /**
     * Converts from mercator coordinates to screen (absolute screen coordinates)
     * @param mercatorX
     *            the mercator X coordinate
     * @param mercatorY
     *            the mercator Y coordinate
     * @return an array of two values [0] -> x, [1] -> y that represents the absolute screen coordinates
     */
    public native double[] mercatortoscreen(double mercatorX, double mercatorY);

    /**
     * @param displayX
     *            the relative X display coordinate (-width/2 , width / 2)
     * @param displayY
     *            the relative Y display coordinate (-height/2 , height / 2)
     * @return an array of two values that represents the gps coordinates
     */
    public native double[] screentogps(double displayX, double displayY);

    /**
     * @param longitude
     *            the longitude
     * @param latitude
     *            the latitude
     * @return an array of two values [0] -> x, [1] -> y that represents the screen coordinates
     */
    public native double[] gpstoscreen(double longitude, double latitude);

    /**
     * @param mercatorX
     *            the mercatorX
     * @param mercatorY
     *            the mercatorY
     * @return an array of doubles latitude and longitude
     */
    public native double[] mercatortogps(double mercatorX, double mercatorY);

    /**
     * @param longitude
     *            longitude
     * @param latitude
     *            latitude
     * @return an array of two values [0] -> x, [1] -> y that represents the mercator coordinates
     */
    public native double[] gpstomercator(double longitude, double latitude);

    /**
     * Crash method used for testing purpose only on TEST side
     */
    public native void testcrash();

    /**
     * Read in onDrawFrame and saved as the bounding box angle.
     */
    public native float getangle();

    public native float getzoom();

    /**
     * onDrawFrame divides the result by 1000 to get updateTime.
     */
    public native int getupdatetime();

    /**
     * Setups the callback methods used by the renderer
     * @param classname
     * @param method_refreshCallback
     * @param method_routecomplete
     * @param method_downloadcallback
     * @param method_searchfinishcallback
     * @param method_requestdownloadcallback
     */
    public native int setup(final String classname, final String method_refreshCallback, final String method_routecomplete, final String method_downloadcallback,
            final String method_searchfinishcallback, final String method_requestdownloadcallback);

    /**
     * Setups the callback methods used by the navigation
     * @param classname
     * @param method_updateroutestate
     * @param method_reroutingcallback
     * @param destinationreached
     * @param speedexceeded
     * @param signalnewadvice
     * @param audioplayerplayfile
     * @param audioplayercheck
     */
    public native int setupnavigation(final String classname, final String method_updateroutestate, final String method_reroutingcallback, final String destinationreached,
            final String speedexceeded, final String signalnewadvice, final String audioplayerplayfile, final String audioplayercheck);

    /**
     * Initializes the renderer
     * @param buildpath
     * @param rpath
     * @param scheme
     * @param mappath
     * @param advisorconfigfilespath
     * @param advisorfilespath
     * @param visualadvisorfilespath
     * @param tileurl
     * @param routingserver
     * @param density
     * @param glx
     * @param gly
     * @param online
     * @param maxasync
     * @param home
     * @param nativeLanguage
     * @param nativeDeviceType
     * @param uicache
     * @param shapesCacheSize
     * @param poiCacheSize
     */
    public native void init(final String buildpath, final String rpath, final String scheme, final String mappath, final String advisorconfigfilespath, final String advisorfilespath,
            final String visualadvisorfilespath, final String tileurl, final String routingserver, final float density, final int glx, final int gly, final boolean online,
            final int maxasync, final boolean home, final String nativeLanguage, final int nativeDeviceType, final int uicache, final int shapesCacheSize, final int poiCacheSize);

    /**
     * Used to register core dump
     * @param path
     *            the path to where to store the core dumps
     */
    public native void registercoredump(final String path);

    public native void centeronposition();

    public native void centeronuserposition(double longitude, double latitude);
    
    /**
     * Called from onSurfaceCreated for every surface creation after the first.
     */
    public native int reseteglcontext();

    /**
     * Sets the view angle
     * @param angle
     */
    public native void setangle(float angle);

    /**
     * Method for setting the zoom level
     * @param zoom
     */
    public native void setzoom(float zoom);

    /**
     * Receives the constructor's cacheLimit once, during the first surface creation.
     */
    public native void setcachelimit(long limit);

    /**
     * Sets if the internet is ON or OFF
     * @param online
     */
    public native void setonline(boolean online);

    public native void setroute(final double startLongitude, final double startLatitude, final double endLongitude, final double endLatitude, final int routeSystem,
            final int routingMode, final boolean zoomToRoute, final int routeCorridorWidthInMeters, final boolean downloadRouteCorridor, final boolean waitForCorridorDownload,
            final boolean destinationIsPoint, final boolean avoidTollRoads, final boolean avoidHighways, final int numberOfRoutes, final boolean dontUseMotorways, final boolean searchMatching);

    public native byte[] getpoi(double x, double y);

    /**
     * Called once per frame after setviewport; its result chooses the drawing-started or
     * drawing-stopped notice.
     */
    public native boolean render();

    public native void updateworldtextures();

    public native void clearroutes(boolean resetData);

    public native void setviewterrain(boolean terrain);

    public native void setspeedlimitincity(double speedLimitInCity);

    public native void setspeedlimitoutsidecity(double speedLimitOuside);

    /**
     * Called from onDrawFrame with the styles directory and that directory plus the current style
     * file name.
     */
    public native void switchstyle(final String localizedStylePathString, final String stylePathString, final int deviceType);

    public native boolean navigate(final boolean start);

    public native void deselectclusterobjects();

    public native boolean pauseroutesimulation();

    public native boolean increaseroutesimulationspeed(final int speed);

    public native boolean decreaseroutesimulationspeed(final int speed);

    public native boolean setroutesimulationspeed(final int speed);

    public native boolean startroutesimulation();

    public native boolean stoproutesimulation();

    public native boolean startpositionreplay(final String fileName);

    public native boolean stoppositionreplay();

    public native boolean pausepositionreplay();

    public native boolean resumepositionreplay();

    public native boolean resumeroutesimulation();

    public native boolean setreplayrate(double replayRate);

    public native boolean setlanguage(final String language);

    public native byte[] getpackagelist();

    public native byte[] getclustermappois(final double xCoord, final double yCoord);

    public native byte[] getclustercustompois(final double xCoord, final double yCoord);

    public native int getnumberofroutes();

    public native boolean setcurrentroute(int routeIndex);

    public native int getcurrentrouteindex();

    public native int getroutedistance(int routeIndex);

    public native int getroutetime(int routeId);

    public native boolean getroutestatus(int routeIndex);

    public native boolean followpositions(boolean follow);

    public native void showheadingtriangle(boolean show);

    public native void setmeasurementunit(int measurementUnit);

    public native int getmeasurementunit();

    public native void showposition(double mercatorX, double mercatorY, boolean findTile);

    public native void setboundingbox(double dXMin, double dYMin, double dXMax, double dYMax, float dAngle);

    public native double[] getboundingbox();

    public native void setsearchmaxresultnumber(int locationSearchNumber);

    public native int getpositionerinuse();

    public native byte[] getcurrentposition(boolean fromGPS);

    public native double[] getposition();

    public native int revisionnumber();

    public native void switchview(boolean is3D);

    public native double getcurrentspeed();

    public native boolean removerecursive(String path, boolean dontRemovePackage);

    public native boolean multistepsearch(final String query, final long controlID, final String coutryCode, final short maxResults);

    public native boolean reportnewheading(final double heading);

    public native boolean reportnewdeviceorientation(final int deviceOrientation);

    public native boolean reportdevicemotion(final double rotationRateX, final double rotationRateY, final double rotationRateZ, final double userAccelerationX, final double userAccelerationY,
            final double userAccelerationZ);

    public native boolean reportnewposition(final double latitude, final double longitude, final double heading, final double speed, final double accuracy);

    public native boolean reportreferenceheading(final double heading);

    public native boolean followheading(boolean is3D);

    public native int getdefaultmaprepokey();

    public native void setloggerpath(String fileName);

    public native void setadvisorconfigpath(String path);

    public native void blockroads(double speed);

    public native void unblockallroads();

    public native boolean startloggingpositions(String directoryPath, int logoptions);

    public native boolean stoploggingpositions(int logoptions);

    public native boolean pauseloggingpositions(int logoptions);

    public native boolean resumeloggingpositions(int logoptions);

    public native byte[] reversegeocodemercatorposition(float xCoord, float yCoord);

    public native byte[] reversegeocodeposition(float latitude, float longitude);

    /**
     * Set from onSurfaceCreated according to NavigationWorkflow.NAVIGATION_MODE.
     */
    public native boolean setmatchedmode(boolean enable);

    public native boolean debugpositions(boolean debugPositions, boolean debugMode);

    public native boolean selectpositioner(int positionerType);

    public native int getgpsaccuracy();

    public native boolean localsearch(String query, double latitude, double longitude, int locationCategory);

    public native boolean categorysearch(String query, double latitude, double longitude, int radius);

    public native boolean onelinesearch(String searchString, String nearbyString, boolean sortByDistance);

    /**
     * searchfinishcallback reads the result as a count followed by that many Place records.
     */
    public native byte[] getsearchresults();

    public native boolean getautocompletelist(String query, String country, String region, String town, String street, int limit);

    public native void setposition(double latitude, double longitude, float horizontalAccuracy, boolean course);

    public native boolean setcustompoitype(int poiId, int newType);

    /**
     * Turned on at every surface creation.
     */
    public native boolean usepositionsmoothing(boolean smooth);

    public native double getcachesize();

    public native void setheading(float heading, boolean animated);

    public native boolean changedefaultstorage(int mapRep);

    public native void allowrouterendering(boolean allow);

    public native boolean deletepackage(String path);

    public native boolean addpackage(String path, String offset, int version);

    public native boolean deletemapstorage(int storage);

    public native int addmapstorage(String path);

    /**
     * Turned on at the first surface creation for any nonzero device type.
     */
    public native void setsearchfromfiles(boolean search);

    public native void setautozoom(boolean is3DView);

    public native void setactiveclusteritem(int clusterId, int iD, int idx, boolean inside);

    public native void deleteallcache();

    public native void deletecacheolderthan(long time);

    public native byte[] getmappoi(double x, double y);

    public native void setccpicon(final int iconColor);

    public native int getcustompoi(double x, double y);

    public native int[] getcustompois(double latitude, double longitude);

    public native void deletecustompoi(int poiId);

    public native void deletecustompois(int[] ids);

    public native void deleteallcustompois();

    public native void addcustompoi(int poiId, double x, double y, int textureId, int mapTextureId, int clusterTextureId, String color, int layer, int priority, int zoomLevel,
            int width, int height);

    public native void addcustompois(int[] poiIds, double[] x, double[] y, int[] textureIds, int[] mapTextureIds, int[] clusterTextureIds, String[] colors, int[] layers,
            int[] priorities, int[] zoomLevels, int[] widths, int[] heights);

    public native void zoominat(double x, double y, float zoomLevel, boolean showPosition, int showPopup);

    public native String formatdistancefordisplay(int distance);

    public native void zoomtoroute(float centerX, float centerY, int marginLeft, int marginTop, int marginRight, int marginBottom);

    /**
     * Callers here pass the pan in pixels divided by density, a multiplicative scale where 1 means
     * none, and a rotation in degrees; onDrawFrame, onSurfaceChanged, onSurfaceCreated and drag
     * call it.
     */
    public native boolean transform(float deltaX, float deltaY, float scale, float rotate);

    public native int[] getobjectlocation(int touchX, int touchY, int considerRadius, boolean twoSteps);

    public native int[] getclustercenterindex(double x, double y);

    public native double[] getviewpositiongps();

    /**
     * onDrawFrame calls it every frame with origin 0,0 and the full surface size.
     */
    public native int setviewport(int x, int y, int viewWidth, int viewHeight);

    public native void show3dbuildings(boolean show);

}
