/*
 * Shows the details of a map POI that the map screen stored in MapWorkflowActivity.poiTapped, and
 * lets the user route to or from it, fix the user position on it, remove its grey pin, share it or
 * toggle it as a favorite. onCreate and onConfigurationChanged bind the same views and shade each
 * button as pressed or normal by comparing the POI with the start, destination, user-position and
 * temporary places held by ForeverMapApplication and the map view. handleItemsClick changes that
 * shared state, notifies the map surface listener and usually finishes so the map redraws. The
 * static flags setUserPosition and animationShouldStop are shared with other activities and
 * outlive any one instance.
 */
package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.config.Config;
import com.zentatec.forevermapng.model.Address;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.PlaceType;
import com.zentatec.forevermapng.util.ComputingDistance;
import com.zentatec.forevermapng.util.NetworkUtils;
import com.zentatec.ngx.MapSurfaceView;

/**
 * This activity shows details about POI when the user taps on an POI.
 */
public class PoiDetailsActivity extends BaseActivity {

    /** The country of the POI */
    private TextView country;
    /** The city of the POI */
    private TextView city;
    /** The address of the POI */
    private TextView address;
    /** The distance to the POI */
    private TextView distanceMeasurement;
    /** The label for distance */
    private TextView distanceText;
    /** The unit of measure */
    private TextView distanceUnit;
    /** The icon of POI */
    private ImageView poiIcon;
    /** The name of the POI */
    private TextView poiName;
    /** The category of the POI, below POI name */
    private TextView poiCategory;
    /** The button used to add the corresponding POI as favorite POI */
    private RelativeLayout favButton;
    /** Flag telling whether the POI is a favorite */
    private boolean isFavorite;
    /** Instance of the POI that is shown on screen */
    private Place poi;
    /** Constant for Activity Result Show Route From */
    public static final int RESULT_ROUTE_FROM = 2;
    /** Constant for Activity Result Show Route To */
    public static final int RESULT_ROUTE_TO = 1;
    /** Is user position set in this POI */
    public static boolean setUserPosition = false;
    /** Reference to start route here button from XML */
    private RelativeLayout startRouteHere;
    /** Reference to route button from XML */
    private RelativeLayout routeButton;
    /** Reference to blue pin button from XML */
    private ImageButton bluePinButton;
    /** Reference to blue pin text view from XML */
    private TextView bluePinText;
    /**
     * Reference for the POI's place type information
     */
    private PlaceType placeTypeInfo;
    /** Reference for the favourites indicator */
    private ImageView favouritesIndicator;
    /** Reference for remove Grey Pin button, from layout */
    private ImageButton removeGreyPinButton;
    /** Reference for remove Grey Pin text, from layout */
    private TextView removeGreyPinText;
    /**
     * ForeverMapApplication class instance
     */
    private ForeverMapApplication mapApp;
    /**
     * Set when the position is fixed to this POI, so that the pin animation
     * should be stopped
     */
    public static boolean animationShouldStop;
    /**
     * The map view
     */
    private MapSurfaceView mapView;
    /**
     * Holds a value for a POI which is at less than 30 feet away from the user
     * location
     */
    public static final double CLOSER_THAN_30_FEET = -2.0;
    /** The intent that started the current activity */
    private Intent callingIntent;
    /** The distance from the user position to the POI */
    private double distance;

    /**
     * Read again in onResume to refresh mustCloseAllActivities from the "forcedExit" boolean
     * preference.
     */
    private ApplicationPreferences preferences;

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.forevermapng.ui.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_details_activity);
        // While a forced exit is pending no views are bound and poi stays null: the activity
        // finishes if the SD card dialog was already shown, otherwise it shows that dialog.
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            // Cleared on entry; only the show-route and start-route-here branches of
            // handleItemsClick set it back to this POI.
            MapWorkflowActivity.routeMarginPlace = null;
            callingIntent = getIntent();
            Bundle extras = callingIntent.getExtras();
            // the tapped POI is taken from the static field of MapWorkflowActivity
            poi = MapWorkflowActivity.poiTapped;
            // The caller must supply extras, since getExtras() is dereferenced directly; getDouble
            // returns 0.0 when the "distance" key is absent, and setDistanceField treats -1.0 as
            // no known distance.
            distance = extras.getDouble("distance");
            mapApp = (ForeverMapApplication) getApplicationContext();
            mapView = mapApp.getMapView();
            preferences = mapApp.getApplicationPreferences();

            removeGreyPinButton = (ImageButton) findViewById(R.id.remove_pin_from_map_button);
            removeGreyPinText = (TextView) findViewById(R.id.remove_grey_pin_text);
            bluePinButton = (ImageButton) findViewById(R.id.fix_position_button);
            bluePinText = (TextView) findViewById(R.id.blue_pin_text_view);
            routeButton = (RelativeLayout) findViewById(R.id.show_route_button);

            // Type 0 means no place type, so no lookup is made; placeTypeInfo is only dereferenced
            // later under the same non-zero guard.
            placeTypeInfo = null;
            if (poi.getType() != 0) {
                placeTypeInfo = mapApp.getPlaceTypesDAO().getPlaceTypeInformation(poi.getType());
            }

            // On the Google platform the start-route-here button is never looked up here, so
            // startRouteHere stays null until it is tapped, and onResume only re-highlights it
            // when it is non-null.
            if (!Config.PLATFORM_NAME.equals(Config.GOOGLE_PLATFORM)) {
                if (poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                    startRouteHere = (RelativeLayout) findViewById(R.id.start_route_here_button);
                    startRouteHere.setBackgroundResource(R.drawable.button_poi_details_pressed);
                }
            }

            // Pressed when the POI is either end of the current route; tapping the button in that
            // state clears the route instead of building one.
            if (poi.isInSameLocation(mapApp.getDestinationRoutingPlace()) || poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                routeButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
            }

            // When the POI is already the fixed user position the blue pin button becomes a remove
            // action, and the shared flag is set so the next fix_position tap unfixes the
            // position.
            if (poi.isInSameLocation(mapApp.getUserPositionPlace())) {
                bluePinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                bluePinText.setText(getString(R.string.remove_blue_pin_text));
                removeGreyPinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                setUserPosition = true;
            }

            addOrUpdateRecent(poi);
            TextView takeMeThereText = (TextView) findViewById(R.id.take_me_there_text);
            // Selected state is set on the label texts, which lets single-line text scroll as a
            // marquee when the layout enables it.
            takeMeThereText.setSelected(true);
            takeMeThereText.setTypeface(mapApp.getTypeFace());

            poiIcon = (ImageView) findViewById(R.id.poi_type_image);

            address = (TextView) findViewById(R.id.poi_details_address_textView);
            address.setTypeface(mapApp.getTypeFaceBold());
            city = (TextView) findViewById(R.id.poi_details_town_textView);
            city.setTypeface(mapApp.getTypeFaceBold());
            country = (TextView) findViewById(R.id.poi_details_country_textView);
            country.setTypeface(mapApp.getTypeFace());
            distanceMeasurement = (TextView) findViewById(R.id.poi_details_distance_measurement);
            distanceMeasurement.setTypeface(mapApp.getTypeFace());
            distanceText = (TextView) findViewById(R.id.poi_details_distance_text);
            distanceText.setTypeface(mapApp.getTypeFace());
            distanceUnit = (TextView) findViewById(R.id.poi_details_distance_unit);
            distanceUnit.setTypeface(mapApp.getTypeFace());
            poiName = (TextView) findViewById(R.id.poi_name);
            poiName.setTypeface(mapApp.getTypeFaceBold());
            poiCategory = (TextView) findViewById(R.id.category_name);
            poiCategory.setTypeface(mapApp.getTypeFace());

            // getIdentifier returns 0 when no "category_<type>" string exists (type 42 looks up
            // "category_42"), and setText(0) then throws Resources.NotFoundException, so a missing
            // category and a missing icon both end in the default icon with the category line
            // hidden.
            if (poi.getType() != 0) {
                try {
                    // a missing resource falls back to the default icon
                    poiIcon.setImageResource(Place.retrunPlaceImageIdentifier(placeTypeInfo.getTextureId(), this, false, true, false));

                    poiCategory.setText(getResources().getIdentifier("category_" + Integer.toString(poi.getType()), "string", getPackageName()));
                } catch (Resources.NotFoundException e) {
                    poiIcon.setImageResource(R.drawable.icon_cat_210);
                    poiCategory.setVisibility(View.GONE);
                }
            } else {
                poiIcon.setImageResource(R.drawable.icon_cat_210);
                poiCategory.setVisibility(View.GONE);
            }
            poiName.setText(poi.getDisplayedName());

            // Distance first, then address; both read fields bound just above, so they must stay
            // after the findViewById calls.
            setDistanceField();

            setAddressFields();

            // Guarded so the back button is shown once; onConfigurationChanged calls
            // showBackButton unconditionally after replacing the layout.
            if (!isBackButtonShowing()) {
                showBackButton(true);
            }

            favouritesIndicator = (ImageView) findViewById(R.id.favorit_indicator);
            // Tapping the favourites indicator opens FavoritesActivity with the current poi as
            // extra, reading poi at click time, so a POI swapped in handleItemsClick is the one
            // sent.
            favouritesIndicator.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent favIntent = new Intent(PoiDetailsActivity.this, FavoritesActivity.class);
                    favIntent.putExtra(ActivitiesRequestCodes.KEY_FAVORITE_PLACE, poi);
                    startActivity(favIntent);
                }
            });
            // Read once here; handleItemsClick does not update it after toggling, and onResume and
            // onConfigurationChanged read it again. It selects routing type 1 for favorites and 2
            // otherwise.
            isFavorite = mapApp.isFavorite(poi);
            favButton = (RelativeLayout) findViewById(R.id.poi_details_favourite_button);
            // Registers this instance as the current activity; onDestroy removes the
            // PoiDetailsActivity entry again.
            currentActivity = this;
            addActivity(this, PoiDetailsActivity.class);
            findViewById(R.id.fav_text).setSelected(true);
            findViewById(R.id.poi_details_share_button).setSelected(true);
            ((TextView) findViewById(R.id.fav_text)).setTypeface(mapApp.getTypeFace());
            findViewById(R.id.share_text).setSelected(true);
            ((TextView) findViewById(R.id.share_text)).setTypeface(mapApp.getTypeFace());
            findViewById(R.id.show_route_text).setSelected(true);
            ((TextView) findViewById(R.id.show_route_text)).setTypeface(mapApp.getTypeFace());

            // The grey pin controls only make sense for the map view's temporary place, so they
            // are hidden for every other POI.
            if (!poi.isInSameLocation(mapView.getTemporaryPlace())) {
                removeGreyPinButton.setVisibility(View.GONE);
                removeGreyPinText.setVisibility(View.GONE);
            }

            // On devices with a GPS module the manual fix-position button and its label are
            // hidden.
            if (hasGpsModule()) {
                findViewById(R.id.fix_position_button).setVisibility(View.GONE);
                findViewById(R.id.blue_pin_text_view).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the clicks on the items from the layout which displays details
     * about the POI
     * 
     * @param v
     */
    public void handleItemsClick(final View v) {
        // Dispatches on the clicked view's id. Most branches update routing or position state in
        // mapApp, tell the map surface listener to redraw and then finish, returning the user to
        // the map.
        byte soundFilesStatus;
        Place customPoi;
        switch (v.getId()) {
            case R.id.take_me_there_button:
                soundFilesStatus = getCurrentSoundFilesStatus();
                // Only status value 3 starts navigation immediately and closes this screen; any
                // other status is handed, together with the POI, to the dialog or download status
                // flow.
                if (soundFilesStatus == 3) {
                    // this will start navigation to the selected place
                    mapView.getMapSurfaceListener().notifyNavigationClicked(null);
                    finish();
                } else {
                    createDownloadSoundFilesDialogOrStartDownloadStatusActivity(poi, soundFilesStatus);
                }
                break;
            case R.id.show_route_button:
                // Marked before any branch runs, including the branch that clears the route.
                MapWorkflowActivity.routeMarginPlace = poi;

                // Looked up lazily in case the field was not bound.
                if (routeButton == null) {
                    routeButton = (RelativeLayout) findViewById(R.id.show_route_button);
                }
                routeButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                // Toggle: a POI that is neither end becomes the destination; a POI that is already
                // the start or destination clears the whole route.
                if (!poi.isInSameLocation(mapApp.getDestinationRoutingPlace()) && !poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                    if (isFavorite) {
                        mapApp.setEndRoutingType((byte) 1);
                    } else {
                        mapApp.setEndRoutingType((byte) 2);
                    }
                    mapApp.setDestinationRoutingPlace(poi);

                    // A start place is chosen in this order: the fixed user position, then the
                    // last known location, otherwise RoutingActivity is opened for a result and
                    // onActivityResult closes this screen on RESULT_OK.
                    if (mapApp.getStartRoutingPlace() == null) {
                        if (mapApp.getUserPositionPlace() != null) {
                            mapApp.getUserPositionPlace().setCurrentPosition(true);
                            mapApp.setStartRoutingPlace(mapApp.getUserPositionPlace());
                            mapView.getMapSurfaceListener().notifyDrawRoute(false);
                            finish();
                        } else if (lastUserPosition != null) {
                            // A new Place is built from the last location's latitude and
                            // longitude; addMercatorCoordinates is called before it is used as the
                            // route start, as the place has no map coordinates otherwise.
                            Place positionPlace = new Place();
                            positionPlace.setLatitude(lastUserPosition.getLatitude());
                            positionPlace.setLongitude(lastUserPosition.getLongitude());
                            positionPlace.addMercatorCoordinates(mapApp);
                            positionPlace.setCurrentPosition(true);
                            mapApp.setStartRoutingPlace(positionPlace);
                            mapView.getMapSurfaceListener().notifyDrawRoute(false);
                            finish();
                        } else {
                            startActivityForResult(new Intent(this, RoutingActivity.class), ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                        }
                    } else {
                        // A start already exists, so setting the destination is enough to draw the
                        // route.
                        mapView.getMapSurfaceListener().notifyDrawRoute(false);
                        finish();
                    }

                } else {
                    // Clearing removes the green and red pin markers, the drawn route and both
                    // routing ends, leaving no partial route behind.
                    mapView.deleteCustomPoi(MapSurfaceView.GREEN_PIN_ICON_ID);
                    mapView.deleteCustomPoi(MapSurfaceView.RED_PIN_ICON_ID);

                    mapView.clearRoute();
                    mapApp.setDestinationRoutingPlace(null);
                    mapApp.setStartRoutingPlace(null);
                    finish();
                }
                break;
            case R.id.poi_details_favourite_button:
                // A true result is shown as not-favorite (normal background, indicator hidden);
                // false is shown as favorite.
                if (addRemoveFavorites(poi)) {
                    favButton.setBackgroundResource(R.drawable.button_poi_details_normal);
                    favouritesIndicator.setVisibility(View.GONE);
                } else {
                    favButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                    favouritesIndicator.setVisibility(View.VISIBLE);
                }
                // use the custom POI drawn at this location, if any
                customPoi = mapApp.getStrongestCustomPoiDrawnAt(poi.getMercatorX(), poi.getMercatorY());
                if (customPoi != null) {
                    poi = customPoi;
                }
                // falls through
            case R.id.remove_pin_from_map_button:
                // Reached both from the remove-pin button and after a favorite toggle. The grey
                // pin is deleted only when the POI is the temporary place and not also the fixed
                // user position.
                if (!poi.isInSameLocation(mapApp.getUserPositionPlace()) && poi.isInSameLocation(mapView.getTemporaryPlace())) {
                    mapView.deleteCustomPoi(MapSurfaceView.GREY_PIN_ICON_ID);
                    mapView.setTemporaryPlace(null);
                    removeGreyPinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);

                    Toast.makeText(currentActivity, getResources().getString(R.string.manual_position_removed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fix_position_button:
                // The static flag can be left over from another POI screen, so it is reset to
                // false whenever the application's user position is missing or elsewhere, making
                // the tap below a fix.
                if (mapApp.getUserPositionPlace() == null || !mapApp.getUserPositionPlace().isInSameLocation(poi)) {
                    setUserPosition = false;
                }

                // Fixing the position stops the pin animation, cancels the GPS countdown, stores
                // the POI as user position, forces map mode 0 and redraws the user marker there.
                if (!setUserPosition) {
                    animationShouldStop = true;
                    MapWorkflowActivity.gpsCountdownStarted = false;
                    bluePinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                    bluePinText.setText(getString(R.string.remove_blue_pin_text));
                    setUserPosition = true;
                    mapApp.setUserPosition(poi);
                    if (mapApp.getMapMode() != 0) {
                        mapApp.setMapMode((byte) 0);
                    }

                    mapView.getMapSurfaceListener().notifyDrawUserPosition(poi);

                    // A grey pin at the same place is shown as pressed while the position is fixed
                    // on it.
                    if (poi.isInSameLocation(mapView.getTemporaryPlace())) {
                        removeGreyPinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                    }

                    Toast.makeText(currentActivity, getResources().getString(R.string.position_set_fix_to_this_location),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Unfixing clears the stored user position, redraws without it and restores
                    // the normal blue pin label.
                    mapApp.setUserPosition(null);
                    mapView.getMapSurfaceListener().notifyDrawUserPosition(null);
                    bluePinButton.setBackgroundResource(R.drawable.button_poi_details_normal);
                    bluePinText.setText(R.string.blue_pin_text);
                    setUserPosition = false;

                    if (poi.isInSameLocation(mapView.getTemporaryPlace())) {
                        removeGreyPinButton.setBackgroundResource(R.drawable.button_poi_details_normal);
                    }

                    Toast.makeText(currentActivity, getResources()
                            .getString(R.string.position_no_longer_fix_to_this_location), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.poi_details_share_button:
                // Sharing needs both a network connection and the application's online status; the
                // connection is checked first, so only a connected device can see the offline-mode
                // dialog.
                if (!NetworkUtils.isInternetAvailable(this)) {
                    createNoInternetConnectionDialog();
                } else if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                    ((BaseActivity) currentActivity).showOfflineModeDialog(false);
                } else {
                    sharePlace(poi);
                }
                break;
            case R.id.start_route_here_button:
                MapWorkflowActivity.routeMarginPlace = poi;

                // Toggle: if the POI is already the route start only the start is cleared and the
                // destination is kept; otherwise it becomes the start.
                if (poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                    if (startRouteHere == null) {
                        startRouteHere = (RelativeLayout) findViewById(R.id.start_route_here_button);
                    }
                    startRouteHere.setBackgroundResource(R.drawable.button_poi_details_normal);
                    mapApp.setStartRoutingPlace(null);
                } else {
                    // The first call is overwritten by the branch below, which sets type 1 for
                    // favorites and 2 otherwise.
                    mapApp.setStartRoutingType((byte) 2);
                    if (isFavorite) {
                        mapApp.setStartRoutingType((byte) 1);
                    } else {
                        mapApp.setStartRoutingType((byte) 2);
                    }
                    mapApp.setStartRoutingPlace(poi);

                    // Without a destination RoutingActivity is opened for a result; with one the
                    // route is drawn at once and the screen closes.
                    if (mapApp.getDestinationRoutingPlace() == null) {
                        startActivityForResult(new Intent(this, RoutingActivity.class), ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
                    } else {
                        mapView.getMapSurfaceListener().notifyDrawRoute(false);
                        finish();
                    }
                }
            // The start-route-here case has no break of its own and reaches this default, which
            // only breaks.
            default:
                break;
        }
    }

    /**
     * Sets the label for distance and the units of measure
     */
    private void setDistanceField() {
        // The number is written first, then the unit; -1.0 hides all three distance views, and
        // very short distances replace the label with "you are here" and hide the number and unit.
        double temporaryDistance = distance;
        setDistanceMeasurementTextField(temporaryDistance);
        distanceUnit.setText(ComputingDistance.getUnitByDistance(distance, this));

        if (temporaryDistance == -1.0) {
            distanceMeasurement.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            distanceUnit.setVisibility(View.GONE);

        } else if ((ComputingDistance.distanceInFeet(distance) < 30 && ComputingDistance.getUnitByDistance(distance, this).equals(
                getString(R.string.feet_label)))
                || (distance < 15 && ComputingDistance.getUnitByDistance(distance, this).equals(getString(R.string.meters_label)))) {

            distanceText.setText(getString(R.string.you_are_here));
            distanceMeasurement.setVisibility(View.GONE);
            distanceUnit.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the value for the distance
     * 
     * @param temporaryDistance
     */
    private void setDistanceMeasurementTextField(double temporaryDistance) {
        // The unit comes from the field distance while the value comes from the parameter;
        // setDistanceField passes the same value, so the two agree.
        String unit = ComputingDistance.getUnitByDistance(distance, this);
        double distanceToSet;

        // when the distance is between 1000 and 10000 feet show 1 decimal
        if (unit.equals(getString(R.string.mi_label)) && ComputingDistance.distanceInFeet(distance) > 1000
                && ComputingDistance.distanceInFeet(distance) < 10000) {
            // The formatted string is parsed back to a double, so a string "3" becomes 3.0 and the
            // field shows "3.0 "; a string "2.5" shows "2.5 ".
            distanceToSet = Double.parseDouble(ComputingDistance.getDistanceByUnit(temporaryDistance, this, "#.#"));
            distanceMeasurement.setText(distanceToSet + " ");
        }
        // when the distance is between 1000 and 10000 meters show 1
        // decimal
        else if (unit.equals(getString(R.string.km_label)) && distance < 10000 && distance > 1000) {
            distanceToSet = Double.parseDouble(ComputingDistance.getDistanceByUnit(temporaryDistance, this, "#.#"));
            distanceMeasurement.setText(distanceToSet + " ");
        }
        // no decimals
        else {
            // With a null pattern the result must be an integer string, since Integer.parseInt
            // rejects decimals; the trailing space separates the number from the unit view.
            distanceToSet = Integer.parseInt(ComputingDistance.getDistanceByUnit(temporaryDistance, this, null));
            distanceMeasurement.setText((int) distanceToSet + " ");

        }
    }

    /**
     * Sets the value for the address
     */
    private void setAddressFields() {
        // A structured address is shown as "street number", "postal code city" and "state
        // country"; each view keeps its layout text when its main part (street, city, country) is
        // null.
        if (poi.getAddress() != null) {
            Address POIaddress = poi.getAddress();
            if (POIaddress.getStreet() != null) {
                if (POIaddress.getNumber() != null) {
                    address.setText(POIaddress.getStreet() + " " + POIaddress.getNumber());
                } else {
                    address.setText(POIaddress.getStreet());
                }
            }

            if (POIaddress.getCity() != null) {
                if (POIaddress.getPostalCode() != null) {
                    city.setText(POIaddress.getPostalCode() + " " + POIaddress.getCity());
                } else {
                    city.setText(POIaddress.getCity());
                }
            }

            if (POIaddress.getCountry() != null) {
                if (POIaddress.getState() != null) {
                    country.setText(POIaddress.getState() + " " + POIaddress.getCountry());
                } else {
                    country.setText(POIaddress.getCountry());
                }
            }
        } else {
            // Without a structured address the formatted address is split on newlines: two lines
            // fill address and city, one line fills address only, and three or more lines leave
            // all views unchanged. An empty string splits into one empty line.
            String[] add = poi.getFormattedAddress().split("\n");
            if (add.length == 2) {
                address.setText(add[0]);
                city.setText(add[1]);
            } else if (add.length == 1) {
                address.setText(add[0]);
            }
        }
    }

    /**
     * @return the poi
     */
    public Place getPoi() {
        // May return a custom POI rather than the tapped one, since the favorite branch of
        // handleItemsClick can replace poi.
        return poi;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.forevermapng.ui.activity.BaseActivity#backButtonHandler(android
     * .view.View)
     */
    @Override
    public void backButtonHandler(View v) {
        // Closes this screen without changing any routing or position state.
        finish();
    };

    /**
     * When RoutingActivity reports RESULT_OK for the position request, RESULT_OK is passed on to
     * this screen's caller and the screen closes; any other result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.forevermapng.ui.activity.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        // Runs after returning from other screens such as FavoritesActivity, so it refreshes
        // recents, the displayed name and the favorite shading, which may have changed meanwhile.
        super.onResume();
        mapApp = (ForeverMapApplication) getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        // The forced-exit preference is read on every resume; when set, the activity finishes or
        // shows the SD card dialog as in onCreate.
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        if (!mustCloseAllActivities) {
            currentActivity = this;
            if (poi != null) {
                // add the current POI to recents Places
                addOrUpdateRecent(poi);

                ((TextView) findViewById(R.id.poi_name)).setText(poi.getDisplayedName());

                isFavorite = mapApp.isFavorite(poi);
                if (isFavorite) {
                    favButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                    favouritesIndicator.setVisibility(View.VISIBLE);
                } else {
                    favButton.setBackgroundResource(R.drawable.button_poi_details_normal);
                    favouritesIndicator.setVisibility(View.GONE);
                }

                // Only re-highlighted when the button was already looked up, either in onCreate or
                // by tapping it.
                if (startRouteHere != null) {
                    if (poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                        startRouteHere = (RelativeLayout) findViewById(R.id.start_route_here_button);
                        startRouteHere.setBackgroundResource(R.drawable.button_poi_details_pressed);
                    }
                }
            }
        } else {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        // Called on every resume, whether or not a forced exit is pending.
        this.startDownloadsActivityWhenFromNotification();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.forevermapng.ui.activity.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unregisters the entry added in onCreate. If a custom POI is drawn at the POI's mercator
        // position it is made the active element of its cluster, with the coordinates truncated to
        // int (1234.7 becomes 1234).
        removeActivity(PoiDetailsActivity.class);
        if (poi != null) {
            Place place = mapApp.getStrongestCustomPoiDrawnAt(poi.getMercatorX(), poi.getMercatorY());
            if (place != null) {
                mapView.setActiveElementInCluster((int) poi.getMercatorX(), (int) poi.getMercatorY(), place.getType(), true);
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.forevermapng.ui.activity.BaseActivity#onConfigurationChanged(
     * android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The menu bar scroll position is captured before super and setContentView replace the
        // views, then restored by reinitializeTheMenuAfterConfigurationChanged.
        if (menuBarScrollView == null) {
            initializeMenuBar();
        }
        int menuBarLastPositionX = menuBarScrollView.getScrollX();
        int menuBarLastPositionY = menuBarScrollView.getScrollY();
        super.onConfigurationChanged(newConfig);
        if (!mustCloseAllActivities) {
            // layout must be set again after a configuration change
            setContentView(R.layout.poi_details_activity);
            TextView takeMeThereText = (TextView) findViewById(R.id.take_me_there_text);
            takeMeThereText.setSelected(true);
            takeMeThereText.setTypeface(mapApp.getTypeFace());

            removeGreyPinButton = (ImageButton) findViewById(R.id.remove_pin_from_map_button);
            removeGreyPinText = (TextView) findViewById(R.id.remove_grey_pin_text);
            bluePinButton = (ImageButton) findViewById(R.id.fix_position_button);
            bluePinText = (TextView) findViewById(R.id.blue_pin_text_view);
            poiIcon = (ImageView) findViewById(R.id.poi_type_image);

            address = (TextView) findViewById(R.id.poi_details_address_textView);
            address.setTypeface(mapApp.getTypeFaceBold());
            city = (TextView) findViewById(R.id.poi_details_town_textView);
            city.setTypeface(mapApp.getTypeFaceBold());
            country = (TextView) findViewById(R.id.poi_details_country_textView);
            country.setTypeface(mapApp.getTypeFace());
            distanceMeasurement = (TextView) findViewById(R.id.poi_details_distance_measurement);
            distanceMeasurement.setTypeface(mapApp.getTypeFace());
            distanceText = (TextView) findViewById(R.id.poi_details_distance_text);
            distanceText.setTypeface(mapApp.getTypeFace());
            distanceUnit = (TextView) findViewById(R.id.poi_details_distance_unit);
            distanceUnit.setTypeface(mapApp.getTypeFace());
            poiName = (TextView) findViewById(R.id.poi_name);
            poiName.setTypeface(mapApp.getTypeFaceBold());
            poiCategory = (TextView) findViewById(R.id.category_name);
            poiCategory.setTypeface(mapApp.getTypeFace());
            reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionX, menuBarLastPositionY);

            findViewById(R.id.fav_text).setSelected(true);
            findViewById(R.id.poi_details_share_button).setSelected(true);
            ((TextView) findViewById(R.id.fav_text)).setTypeface(mapApp.getTypeFace());
            findViewById(R.id.share_text).setSelected(true);
            ((TextView) findViewById(R.id.share_text)).setTypeface(mapApp.getTypeFace());
            findViewById(R.id.show_route_text).setSelected(true);
            ((TextView) findViewById(R.id.show_route_text)).setTypeface(mapApp.getTypeFace());

            routeButton = (RelativeLayout) findViewById(R.id.show_route_button);

            // Same pressed-state rules as onCreate, applied to the newly inflated buttons.
            if (poi.isInSameLocation(mapApp.getDestinationRoutingPlace()) || poi.isInSameLocation(mapApp.getStartRoutingPlace())) {
                routeButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
            }

            if (poi.isInSameLocation(mapApp.getUserPositionPlace())) {
                bluePinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                bluePinText.setText(getString(R.string.remove_blue_pin_text));
                removeGreyPinButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                setUserPosition = true;
            }

            // The icon and category are set again because setContentView replaced the views; a
            // type without a category string falls back as in onCreate.
            if (poi.getType() != 0) {
                try {
                    poiIcon.setImageResource(Place.retrunPlaceImageIdentifier(placeTypeInfo.getTextureId(), this, false, true, false));
                    poiCategory.setText(getResources().getIdentifier("category_" + Integer.toString(poi.getType()), "string", getPackageName()));
                } catch (Resources.NotFoundException e) {
                    poiIcon.setImageResource(R.drawable.icon_cat_210);
                    poiCategory.setVisibility(View.GONE);
                }
            } else {
                poiIcon.setImageResource(R.drawable.icon_cat_210);
                poiCategory.setVisibility(View.GONE);
            }
            poiName.setText(poi.getDisplayedName());

            setDistanceField();

            setAddressFields();

            showBackButton(true);

            favouritesIndicator = (ImageView) findViewById(R.id.favorit_indicator);
            favouritesIndicator.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent favIntent = new Intent(PoiDetailsActivity.this, FavoritesActivity.class);
                    favIntent.putExtra(ActivitiesRequestCodes.KEY_FAVORITE_PLACE, poi);
                    startActivity(favIntent);
                }
            });
            favButton = (RelativeLayout) findViewById(R.id.poi_details_favourite_button);
            isFavorite = mapApp.isFavorite(poi);
            // Unlike onCreate, the favorite shading is applied here directly, since no onResume
            // follows a configuration change.
            if (isFavorite) {
                favButton.setBackgroundResource(R.drawable.button_poi_details_pressed);
                favouritesIndicator.setVisibility(View.VISIBLE);
            } else {
                favButton.setBackgroundResource(R.drawable.button_poi_details_normal);
                favouritesIndicator.setVisibility(View.GONE);
            }

            // The grey pin controls are hidden again on the new layout when the POI is not the
            // temporary place.
            if (!poi.isInSameLocation(mapView.getTemporaryPlace())) {
                removeGreyPinButton.setVisibility(View.GONE);
                removeGreyPinText = (TextView) findViewById(R.id.remove_grey_pin_text);
                removeGreyPinText.setVisibility(View.GONE);
            }

            if (hasGpsModule()) {
                findViewById(R.id.fix_position_button).setVisibility(View.GONE);
                findViewById(R.id.blue_pin_text_view).setVisibility(View.GONE);
            }
        }
    }
}
