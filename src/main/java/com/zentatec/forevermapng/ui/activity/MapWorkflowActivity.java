package com.zentatec.forevermapng.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.map.MapSurfaceListener;
import com.zentatec.forevermapng.map.NameBrowserSearchResultsListener;
import com.zentatec.forevermapng.map.NavigationListener;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.ui.custom.view.OverlayItem;
import com.zentatec.forevermapng.ui.custom.view.ScaleView;
import com.zentatec.forevermapng.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapng.util.ComputingDistance;
import com.zentatec.forevermapng.util.ScaleControls;
import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.MapSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map screen: hosts the map view, its popup and scale bar, and answers the map's callbacks.
 */
public class MapWorkflowActivity extends BaseActivity implements MapSurfaceListener, NavigationListener,
        NameBrowserSearchResultsListener {

    /** The purchased maps offered for update (PreferencesBaseActivity). */
    public static List<DownloadResource> purchasedMaps;

    /** The place shown in the popup; PoiDetailsActivity shows it. */
    public static Place poiTapped;

    /** The place a route was last asked for from POI details. */
    public static Place routeMarginPlace;

    public static boolean gpsCountdownStarted;

    public static boolean hideLoadingIndicator;

    private MapSurfaceView mapView;

    private OverlayItem mapPopup;

    private ScaleView scaleView;

    private ScaleControls scaleControls;

    /** Whether the popup points at a 32 px pin rather than a 16 px marker. */
    private boolean popupOnPin;

    /** Set while the map moves by itself to a place; nothing moves it so in this build. */
    private boolean mapCentering;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastUserPosition = location;
            currentAccuracy = location.getAccuracy();
            mapView.reportNewGPSPosition(location.getLatitude(), location.getLongitude(), location.getBearing(),
                    location.getSpeed(), location.getAccuracy());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleForcedExit()) {
            return;
        }
        setContentView(R.layout.map_workflow_activity);
        setActivityTitle(getString(R.string.map_screen_title));
        mapView = (MapSurfaceView) findViewById(R.id.map_surface_view);
        mapPopup = (OverlayItem) findViewById(R.id.map_popup);
        scaleView = (ScaleView) findViewById(R.id.scale_view);
        mapApp.setMapView(mapView);
        mapView.setMapPopup(mapPopup);
        mapView.setMapSurfaceListener(this);
        mapView.setNavigationListener(this);
        mapView.setNBSearchListener(this);
        mapPopup.setScreenWidth(getResources().getDisplayMetrics().widthPixels);
        scaleControls = new ScaleControls(mapApp);
        updateMapOverlays();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null && !mustCloseAllActivities) {
            mapView.onResume();
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                for (String provider : manager.getProviders(true)) {
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        if (mapView != null && mapApp.getMapView() == mapView) {
            mapApp.setMapView(null);
        }
        super.onDestroy();
    }

    /** Leaves the onboard address browser: the map shows the user's own places again. */
    public void changeUiToMapMode() {
        mapApp.setInOnboardAddressBrowserMode(false);
        hidePopup();
        mapView.showCustomPois();
    }

    public boolean isMapCentering() {
        return mapCentering;
    }

    /**
     * Looks up the address of a place through the engine. With drawPin (a long press) the place
     * becomes the grey pin and its popup opens, found address or not.
     */
    public void beginReverseGeocoding(Place place, boolean silent, boolean drawPin) {
        Place geocoded = new Place();
        byte[] answer = mapView.getMapRenderer().reversegeocodeposition((float) place.getLatitude(), (float) place.getLongitude());
        if (answer != null) {
            try {
                geocoded = Place.readFromInputStream(new DataInputStream(new ByteArrayInputStream(answer)));
            } catch (IOException e) {
                geocoded = new Place();
            }
        }
        if (drawPin) {
            mapView.updateAfterReverseGeocoding(geocoded);
        } else {
            place.setAddress(geocoded.getAddress());
        }
    }

    /** The current position as a routing start: the position fixed by hand, else the last fix, else null. */
    private Place currentPositionPlace() {
        Place start = mapApp.getUserPositionPlace();
        if (start == null && lastUserPosition != null) {
            start = new Place();
            start.setLatitude(lastUserPosition.getLatitude());
            start.setLongitude(lastUserPosition.getLongitude());
            start.addMercatorCoordinates(mapApp);
        }
        if (start != null) {
            start.setCurrentPosition(true);
        }
        return start;
    }

    /** Routes from the current position to the destination, or lets the user pick a start. */
    private void routeTo(Place destination, boolean navigate) {
        hidePopup();
        mapApp.setDestinationRoutingPlace(destination);
        Place start = currentPositionPlace();
        if (start == null) {
            startActivity(new Intent(this, RoutingActivity.class));
        } else {
            mapApp.setStartRoutingPlace(start);
            notifyDrawRoute(navigate);
        }
    }

    private void showPopup(Place place, boolean onPin) {
        poiTapped = place;
        popupOnPin = onPin;
        String name = place.getDisplayedName();
        String address = place.getFormattedAddress();
        String street = address.startsWith(name) ? address.substring(name.length()).trim() : address;
        if (name.trim().length() == 0) {
            name = String.format(Locale.US, "%.5f, %.5f", place.getLatitude(), place.getLongitude());
        }
        mapPopup.setPopUpImages(true);
        mapPopup.setText(name, street.replace('\n', ' '));
        positionPopup();
        mapPopup.setVisibility(View.VISIBLE);
        mapPopup.setInflated(true);
    }

    private void positionPopup() {
        double[] screen = mapView.GPSToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
        mapPopup.setScreenCoordinates((float) screen[0], (float) screen[1], popupOnPin);
        mapPopup.setAddToXCoordinate(-mapPopup.getBoxWidth() / 2);
    }

    private void hidePopup() {
        mapPopup.setVisibility(View.GONE);
        mapPopup.setInflated(false);
    }

    /** Moves the popup with its place and sets the scale bar for the current view. */
    private void updateMapOverlays() {
        if (mapPopup.isInflated() && poiTapped != null) {
            positionPopup();
        }
        scaleView.setScaleSize((float) scaleControls.getScaleSize());
        scaleView.setDistanceText(scaleControls.getDistanceText());
    }

    private final Runnable overlaysUpdate = new Runnable() {
        @Override
        public void run() {
            updateMapOverlays();
        }
    };

    // MapSurfaceListener: called on the UI thread, except the renderer's frame and surface calls.

    @Override
    public void notifyStopDrawingOnTheMap() {
        // Every finished frame; nothing on this screen shows the drawing state.
    }

    @Override
    public void notifyStartDrawingOnTheMap() {
        // Every unfinished frame; nothing on this screen shows the drawing state.
    }

    /** The route is drawn by the engine; a non-zero status means it failed. */
    @Override
    public void notifyRouteDrawingFinished(final int status, int distance, int time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status != 0) {
                    clearRouting();
                    Toast.makeText(MapWorkflowActivity.this, R.string.route_calculation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void clearRouting() {
        mapView.deleteCustomPoi(MapSurfaceView.GREEN_PIN_ICON_ID);
        mapView.deleteCustomPoi(MapSurfaceView.RED_PIN_ICON_ID);
        mapView.clearRoute();
        mapApp.setStartRoutingPlace(null);
        mapApp.setDestinationRoutingPlace(null);
        NavigationWorkflow.SHOULD_START_NAVIGATION = false;
    }

    @Override
    public void notifyTapOnPOI(Place place, boolean fromCluster, boolean overlapping, boolean singleOption) {
        showPopup(place, overlapping);
    }

    @Override
    public void notifyDoubleTap(float x, float y) {
        mapView.zoomInAt(x, y);
        updateMapOverlays();
    }

    /** The cluster's first place is its centre item. */
    @Override
    public void notifyTapOnCluster(ArrayList<Place> contentClusterArray) {
        showPopup(contentClusterArray.get(0), false);
    }

    /** True: the popup was tapped and POI details open; false: the tap hit no place. */
    @Override
    public void notifyPopupClicked(boolean fromTopList) {
        if (fromTopList && poiTapped != null) {
            double distance = -1;
            if (lastUserPosition != null) {
                distance = ComputingDistance.distanceBetween(lastUserPosition.getLongitude(), lastUserPosition.getLatitude(),
                        poiTapped.getLongitude(), poiTapped.getLatitude());
            }
            startActivity(new Intent(this, PoiDetailsActivity.class).putExtra("distance", distance));
        } else {
            hidePopup();
        }
    }

    @Override
    public void notifyActionPan(float deltaX, float deltaY, boolean forceSync) {
        runOnUiThread(overlaysUpdate);
    }

    @Override
    public void notifyActionZoom() {
        runOnUiThread(overlaysUpdate);
    }

    /** Navigates to the given place, or to the popup's place when it is null. */
    @Override
    public void notifyNavigationClicked(Place searchResult) {
        routeTo(searchResult != null ? searchResult : poiTapped, true);
    }

    /** The engine is ready (GL thread): the view is placed and the user's places drawn. */
    @Override
    public void notifySurfaceCreated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MapRenderer.initialPositionWasSet) {
                    if (preferences.getFloatPreference("xMaxBoundingBox") != 0) {
                        mapView.setBoundingBox(preferences.getFloatPreference("xMinBoundingBox"),
                                preferences.getFloatPreference("yMinBoundingBox"), preferences.getFloatPreference("xMaxBoundingBox"),
                                preferences.getFloatPreference("yMaxBoundingBox"), preferences.getFloatPreference("angleBoundingBox"));
                    } else if (lastUserPosition != null) {
                        mapView.centerMapOnUserPosition(lastUserPosition.getLongitude(), lastUserPosition.getLatitude());
                    }
                    MapRenderer.initialPositionWasSet = true;
                }
                mapView.showCustomPois();
                mapView.drawSearchResultsOnMap();
                if (mapApp.getUserPositionPlace() != null) {
                    notifyDrawUserPosition(mapApp.getUserPositionPlace());
                }
                updateMapOverlays();
            }
        });
    }

    /** Draws the start and destination pins and asks the engine for the route between them. */
    @Override
    public void notifyDrawRoute(boolean initialNavigation) {
        Place start = mapApp.getStartRoutingPlace();
        Place destination = mapApp.getDestinationRoutingPlace();
        NavigationWorkflow.SHOULD_START_NAVIGATION = initialNavigation;
        mapView.clearRoute();
        mapView.drawStartPoint(start.getMercatorX(), start.getMercatorY());
        mapView.drawDestinationPoint(destination.getMercatorX(), destination.getMercatorY());
        mapView.setRoute(start.getLongitude(), start.getLatitude(), destination.getLongitude(), destination.getLatitude(), true,
                destination.isDestinationIsPoint());
        mapView.requestRender();
    }

    @Override
    public void notifyDrawAddressSearchArray(List<Place> searchResults, boolean navigationActivated) {
        notifyReceivedSearchResults(new ArrayList<Place>(searchResults));
        if (navigationActivated && searchResults.size() == 1) {
            notifyNavigationClicked(searchResults.get(0));
        }
    }

    @Override
    public void notifyDownloadFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MapWorkflowActivity.this, R.string.map_download_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void notifyScreenOrientationChanged() {
        runOnUiThread(overlaysUpdate);
    }

    /** Quick route from the current position to the popup's place. */
    @Override
    public void notifyRouteClicked() {
        routeTo(poiTapped, false);
    }

    @Override
    public void notifyRotateMap(float angle) {
        updateMapOverlays();
    }

    @Override
    public void notifyDownloadTiles() {
        // Tiles are downloading; nothing on this screen shows it.
    }

    @Override
    public void notifyDownloadTilesFinished() {
        // See notifyDownloadTiles.
    }

    /** Draws the blue pin at the place, or removes it for null. */
    @Override
    public void notifyDrawUserPosition(Place place) {
        if (place != null) {
            mapView.drawBluePinOnMap(place.getMercatorX(), place.getMercatorY());
        } else {
            mapView.deleteCustomPoi(MapSurfaceView.BLUE_PIN_ICON_ID);
            mapView.requestRender();
        }
    }

    // NavigationListener: the renderer calls these on its own thread.

    @Override
    public void norifyReroutingFinished(int distance, int time, int status) {
        mapView.requestRender();
    }

    @Override
    public void notifyReRoutingCallback() {
        // The engine computes the new route; norifyReroutingFinished follows.
    }

    @Override
    public void notifyDestinationReached() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.exitNavigation();
                NavigationWorkflow.NAVIGATION_MODE = false;
                clearRouting();
                Toast.makeText(MapWorkflowActivity.this, R.string.destination_reached, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The route asked for with navigation is ready: navigation starts on it. */
    @Override
    public void notifyRouteNavigationCalculationFinished(int distance, int time, final int status, final boolean thisRouteIsComplete,
            boolean allRoutesAreComplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status != 0) {
                    clearRouting();
                    Toast.makeText(MapWorkflowActivity.this, R.string.route_calculation_failed, Toast.LENGTH_SHORT).show();
                } else if (thisRouteIsComplete) {
                    NavigationWorkflow.SHOULD_START_NAVIGATION = false;
                    NavigationWorkflow.NAVIGATION_MODE = true;
                    mapView.startNavigation();
                }
            }
        });
    }

    @Override
    public void notifySignalNewAdvice(String[] soundFilenames, boolean isFar) {
        // Advices belong to the navigation panel, which this build does not have.
    }

    @Override
    public void notifySpeedExceeded(String[] soundFilenames, boolean overspeedExceeded) {
        // See notifySignalNewAdvice.
    }

    @Override
    public void notifyUpdateRoutesState(String[] distances, String[] times, int[] sizes, double[] seconds) {
        // See notifySignalNewAdvice.
    }

    // NameBrowserSearchResultsListener

    /** The new results replace the previous ones on the map. */
    @Override
    public void notifyReceivedSearchResults(final ArrayList<Place> searchResults) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.clearSearchResults(false);
                for (Place result : searchResults) {
                    mapApp.putInSearchResults(result);
                }
                mapView.drawSearchResultsOnMap();
            }
        });
    }
}
