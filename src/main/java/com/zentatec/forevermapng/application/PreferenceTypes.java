package com.zentatec.forevermapng.application;

import com.amazon.inapp.purchasing.Offset;

/**
 * Stores different constants strings and constant value types to be used throughout the application.
 *
 */
public class PreferenceTypes {

    /*
     * Global Preferences keys
     */

    /** The Constant K_FREE_MAP_SELECTED. */
    public static final String K_FREE_MAP_SELECTED = "isFreeMapSelected";

    /** The Constant K_DEVICE_ID. */
    public static final String K_DEVICE_ID = "deviceID";

    /** The Constant K_OUT_OF_TOWN. */
    public static final String K_OUT_OF_TOWN = "outOfTown";

    /** The Constant K_IN_TOWN. */
    public static final String K_IN_TOWN = "inTown";

    /**
     * Preference keys are the stored strings, not the constant names; changing a value orphans
     * settings already saved under the old string.
     */
    public static final String K_FCD_ENABLED = "FCDEnabled";

    /** The Constant K_USAGE_NUMBER. */
    public static final String K_USAGE_NUMBER = "usageNumber";

    /** The Constant K_TRIAL_APPLICATION_REGISTERED. */
    public static final String K_TRIAL_APPLICATION_REGISTERED = "trialApplicationRegistered";

    /** The Constant K_TRIAL_APPLICATION_EXPIRED. */
    public static final String K_TRIAL_APPLICATION_EXPIRED = "trialApplicationExpired";

    /** The Constant K_EXPIRED_APPLICATION_USAGE_NUMBER. */
    public static final String K_EXPIRED_APPLICATION_USAGE_NUMBER = "expiredApplicationUsageNumber";

    /** The Constant K_WORLD_STATE. */
    public static final String K_WORLD_STATE = "worldPeace";

    /** The Constant K_WORLD_PRICE. */
    public static final String K_WORLD_PRICE = "theWorldPrice";

    /** The Constant K_CONNECTIVITY_STATUS_ENABLED. */
    public static final String K_CONNECTIVITY_STATUS_ENABLED = "networkConnectivityStatusEnabled";

    /** The Constant K_RESTORE_STARTED. */
    public static final String K_RESTORE_STARTED = "restoreHasStarted";

    /** The Constant K_WIFI_LOCATION_WARNING. */
    public static final String K_WIFI_LOCATION_WARNING = "wirelessLocationWarning";

    /** The Constant K_USER_POSITION_ACCURACY. */
    public static final String K_USER_POSITION_ACCURACY = "userPositionAccuracy";

    /**
     * The key for storing map updates needed in global preferences.
     */
    public static final String K_MAPS_UPDATE_NEEDED = "mapUpdateNeeded";

    /** The Constant K_APPLICATION_VERSION. */
    public static final String K_APPLICATION_VERSION = "appVersion";

    /** The Constant K_MAP_VERSION. */
    public static final String K_MAP_VERSION = "mapVersion";

    /** The Constant K_SOUND_FILES_VERSION. */
    public static final String K_SOUND_FILES_VERSION = "soundFilesVersion";

    /** The Constant K_CURRENT_MAPS_STORAGE_PATH. */
    public static final String K_CURRENT_MAPS_STORAGE_PATH = "currentMapStoragePath";

    /** The Constant K_MAPS_STORAGE_PATH. */
    public static final String K_MAPS_STORAGE_PATH = "mapStoragePath";

    /** The Constant K_CURRENT_DOWNLOADING_RESOURCE_NAME. */
    public static final String K_CURRENT_DOWNLOADING_RESOURCE_NAME = "currentDownloadingResourceName";

    /** The Constant K_CURRENT_DOWNLOADING_RESOURCE_ID. */
    public static final String K_CURRENT_DOWNLOADING_RESOURCE_ID = "currentDownloadingResourceId";

    /** The Constant K_FREE_MAP_VALIDATED. */
    public static final String K_FREE_MAP_VALIDATED = "isFreeMapValid";

    /** The Constant K_FREE_MAP_CODE. */
    public static final String K_FREE_MAP_CODE = "freeMapCode";

    /** The Constant K_MAP_WAS_SET. */
    public static final String K_MAP_WAS_SET = "setMap";

    /** The Constant K_TURNABLE_MAP. */
    public static final String K_TURNABLE_MAP = "turnableMap";

    /** The Constant K_FIRST_RUN. */
    public static final String K_FIRST_RUN = "firstRun";

    /** The Constant K_PREFS_INITIALIZED. */
    public static final String K_PREFS_INITIALIZED = "prefsInitialized";

    /** The Constant K_AUDIO_OUTPUT. */
    public static final String K_AUDIO_OUTPUT = "audioOutput";

    public static final String K_AUDIO_BLUETOOTH_OUTPUT_MODE = "bluetoothAudioOutputMode";

    // Used in preferences
    public static final String K_SHOW_BILLING_UNAVAILABLE = "showBillingUnAvailablePopUp";

    public static final String K_MAP_PURCHASE_STARTED = "purchaseStarted";

    public static final String K_FORCED_EXIT_SD_CARD_MOUNTED = "forcedExit";

    public static final String K_SHOW_FCD_TRIP_ID = "showFCDTripId";

    // end preferences consts

    /** The Constant K_CHOSEN_STORAGE_PATH. */
    public static final String K_CHOSEN_STORAGE_PATH = "chosenStoragePath";

    /** The Constant K_CHOSEN_STORAGE_TYPE. */
    public static final String K_CHOSEN_STORAGE_TYPE = "chosenStorageType";

    /** The Constant K_DEVICE_TYPE_CHOOSEN. */
    public static final String K_DEVICE_TYPE_CHOOSEN = "deviceTypeChoosen";

    /** The Constant K_PASSWORD. */
    public static final String K_PASSWORD = "password";

    /** The Constant K_USERNAME. */
    public static final String K_USERNAME = "username";

    /** The Constant K_LAST_PURCHASED_MAP. */
    public static final String K_LAST_PURCHASED_MAP = "lastMapSKU";

    /** The Constant K_SESSION_ID. */
    public static final String K_SESSION_ID = "sessionid";

    /** The Constant K_USER_ID. */
    public static final String K_USER_ID = "userAccount";

    /*
     * Map Preferences
     */
    /** The Constant K_ZOOM_BUTTONS. */
    public static final String K_ZOOM_BUTTONS = "zoomButtons";

    /** The Constant K_DISTANCE_UNIT. */
    public static final String K_DISTANCE_UNIT = "distanceUnit";

    /** The Constant K_TIME_FORMAT. */
    public static final String K_TIME_FORMAT = "timeFormat";

    /** The Constant K_MAP_STYLES. */
    public static final String K_MAP_STYLES = "mapStyles";

    /** The Constant K_SELECTED_LANGUAGE. */
    public static final String K_SELECTED_LANGUAGE = "selectedLanguage";

    /** The Constant K_ADDRESS_COUNTRY. */
    public static final String K_ADDRESS_COUNTRY = "selectedCountry";

    /** The Constant K_ADDRESS_STATE. */
    public static final String K_ADDRESS_STATE = "usState";

    /** The Constant K_ADDRESS_CITY. */
    public static final String K_ADDRESS_CITY = "selectedCity";

    /** The Constant K_ADDRESS_STREET. */
    public static final String K_ADDRESS_STREET = "selectedStreet";

    /** The Constant K_ADDRESS_STREET_NO. */
    public static final String K_ADDRESS_STREET_NO = "selectedStreetNo";

    /** The Constant K_COORDINATE_SEARCH_LAST_LATITUDE. */
    public static final String K_COORDINATE_SEARCH_LAST_LATITUDE = "coordinateLatitude";

    /** The Constant K_COORDINATE_SEARCH_LAST_LONGITUDE. */
    public static final String K_COORDINATE_SEARCH_LAST_LONGITUDE = "coordinateLongitude";

    public static final String K_SHOW_MISSING_SOUND_FILE = "showMissingFiles";

    /**
     * The Constant K_MAP_MODE_AUTO_NIGHT.
     */
    public static final String K_MAP_MODE_AUTO_NIGHT = "autoNight";

    public static final String K_ANGLE_BOUNDING_BOX = "angleBoundingBox";

    public static final String K_X_MIN_BOUNDING_BOX = "xMinBoundingBox";

    public static final String K_Y_MIN_BOUNDING_BOX = "yMinBoundingBox";

    public static final String K_X_MAX_BOUNDING_BOX = "xMaxBoundingBox";

    public static final String K_Y_MAX_BOUNDING_BOX = "yMaxBoundingBox";

    public static final String K_SCALE = "scale";

    /**
     * Its default is DEF_ROUTE_PROFILE, "0".
     */
    public static final String K_ROUTE_PROFILE_FOR_NAVIGATION = "routeProfile";

    /*
     * Application settings Preferences
     */
    /** The Constant K_DISPLAY_FULLSCREEN. */
    public static final String K_DISPLAY_FULLSCREEN = "displayFullscreen";

    /** The Constant K_ALLOW_SCREEN_CAPTURES. */
    public static final String K_ALLOW_SCREEN_CAPTURES = "allowScreenCaptures";

    /** The Constant K_ALLOW_SCREEN_TIMEOUT. */
    public static final String K_ALLOW_SCREEN_TIMEOUT = "allowScreenTimeout";

    /** The Constant K_PREVIOUS_USER. */
    public static final String K_PREVIOUS_USER = "previousUserID";

    /** The Constant K_ROUTING_TYPE_VALUE. */
    public static final String K_ROUTING_TYPE_VALUE = "routingType";

    /** The Constant K_LOCAL_SEARCH_DISTANCE_VALUE. */
    public static final String K_LOCAL_SEARCH_DISTANCE_VALUE = "localSearchDistance";

    /** The Constant K_CATEGORY_DISTANCE_VALUE. */
    public static final String K_CATEGORY_DISTANCE_VALUE = "category";

    /** The Constant K_CATEGORY_SEARCH_CENTER_TYPE. */
    public static final String K_CATEGORY_SEARCH_CENTER_TYPE = "searchCategoryCenterType";

    /** The Constant K_CATEGORY_SEARCH_CENTER. */
    public static final String K_CATEGORY_SEARCH_CENTER = "searchCategoryCenter";

    /** The Constant K_CATEGORY_SEARCH_SELECTED_CATEGORY. */
    public static final String K_CATEGORY_SEARCH_SELECTED_CATEGORY = "searchCategorySelectedCategory";

    /** The Constant K_CATEGORY_SEARCH_SELECTED_CATEGORY_NAME. */
    public static final String K_CATEGORY_SEARCH_SELECTED_CATEGORY_NAME = "searchCategorySelectedCategoryName";

    /** The Constant K_LAST_USER_LATITUDE. */
    public static final String K_LAST_USER_LATITUDE = "lastUserLatitude";

    /** The Constant K_LAST_USER_LONGITUDE. */
    public static final String K_LAST_USER_LONGITUDE = "lastUserLongitude";

    /** The Constant K_SEARCH_CENTER_TYPE. */
    public static final String K_SEARCH_CENTER_TYPE = "searchCenterType";

    /** The Constant K_SEARCH_CENTER. */
    public static final String K_SEARCH_CENTER = "searchCenter";

    /** The Constant USER_HOME_PLACE. */
    public static final String USER_HOME_PLACE = "userHomePlace";

    /** The Constant USER_WORK_PLACE. */
    public static final String USER_WORK_PLACE = "userWorkPlace";

    public final static String K_COMPLETE_POPULATED_TEXTURES = "completePopulatedTextures";

    /*
     * Navigation settings Preferences
     */
    /** The Constant K_AVOID_HIGHWAYS. */
    public static final String K_AVOID_HIGHWAYS = "avoidHighways";

    /** The Constant K_AVOID_TOLL_ROADS. */
    public static final String K_AVOID_TOLL_ROADS = "avoidTollRoads";

    /** The Constant K_MAP_DISPLAY_IN_NAVIGATION. */
    public static final String K_MAP_DISPLAY_IN_NAVIGATION = "mapDisplayInNavigation";

    /** The Constant K_NAVIGATION_LAST_REROUTE_CALCULATED_TIME. */
    public static final String K_NAVIGATION_LAST_REROUTE_CALCULATED_TIME = "navigationLastReRouteCalculatedTime";

    /** The Constant K_NAVIGATION_BACKGROUND_MODE. */
    public static final String K_NAVIGATION_BACKGROUND_MODE = "navigationBackgroundMode";

    /** The Constant K_NAVIGATION_SPEED_BUTTONS_TYPE. */
    public static final String K_NAVIGATION_SPEED_BUTTONS_TYPE = "showNavigationButtonsSpeed";

    public static final String K_AUDIO_AUTO_OUTPUT_MODE = "autoAudioOutputMode";

    public static final String K_AUDIO_DEVICE_OUTPUT_MODE = "deviceAudioOutputMode";

    public static final String K_TEST_AUDIO_DEVICE_OUTPUT_MODE = "testAudioOutputMode";

    /** The Constant K_LAST_SYNC_USER_ID. */
    public static final String K_LAST_SYNC_USER_ID = "";

    public static final String K_NAVIGATION_MAIN_ROUTE_CALCULATED_TIME = "navigationMainRouteCalculatedTime";

    public static final String K_STARTED_FROM_DOWNLOAD_NOTIFICATION = "startedFromNotification";

    /*
     * Debug Preferences
     */

    public final static String K_DEBUG_CATEGORY = "debugSettings";

    public final static String DEBUG_POSITION = "showDebugPositionInfo";

    public final static String DEBUG_ZOOM = "showDebugZoomInfo";

    public final static String DEBUG_FPS = "showDebugFPSInfo";

    public final static String DEBUG_ACCURACY = "showDebugAccuracyInfo";

    public final static String DEBUG_ALTERNATIVES = "showAlternativeRoutes";

    public final static String DEBUG_SELF_POSITION_BUTTON = "showSelfPosButton";

    public final static String K_CLEAR_LOCATION_CACHE = "clearLocationCache";

    public final static String K_CLEAR_MAP_CACHE = "clearMapCache";

    public final static String K_MAX_MAP_CACHE_SIZE = "mapMaxCacheSize";

    public final static String K_RECORD_NAVIGATION_POSITIONS = "recordNavigationPosition";

    public final static String K_NAVIGATION_DEBUG_POSITIONS = "showNavigationDebugPosition";

    /**
     * Its default is DEF_NAVIGATION_TYPE, "Real".
     */
    public final static String DEBUG_NAVIGATION_TYPE = "navigationType";

    /**
     * Its default is DEF_AMAZON_APPSTORE_OFFSET, held as a string.
     */
    public static final String K_AMAZON_APPSTORE_OFFSET = "amazonOffset";

    /*
     * default values
     */

    /** The Constant ON. */
    public static final boolean ON = true;

    /** The Constant OFF. */
    public static final boolean OFF = false;

    /** The Constant DEF_LAST_USER_LATITUDE. */
    public static final float DEF_LAST_USER_LATITUDE = 1000;

    /** The Constant DEF_LAST_USER_LONGITUDE. */
    public static final float DEF_LAST_USER_LONGITUDE = 1000;

    /**
     * This is a key, not a default value, despite its place among the defaults.
     */
    public static final String LAST_DOWNLOAD_SPEED = "lastDownloadSpeed";

    /** The Constant DEF_SELECTED_LANGUAGE. */
    public static final String DEF_SELECTED_LANGUAGE = "en";

    /** The Constant DEF_ADDRESS_COUNTRY. */
    public static final String DEF_ADDRESS_COUNTRY = "US";

    /** The Constant DEF_USAGE_NUMBER. */
    public static final int DEF_USAGE_NUMBER = 0;

    /** The Constant DEF_DISTANCE_UNIT. */
    public static final String DEF_DISTANCE_UNIT = "0";

    /** The Constant DEF_ROUTING_TYPE. */
    public static final byte DEF_ROUTING_TYPE = 1;

    /** The Constant DEF_CLEAR_CACHE_VALUE. */
    public static final byte DEF_CLEAR_CACHE_VALUE = 0;

    /** The Constant DAY_MAP_STYLE. */
    public static final String DAY_MAP_STYLE = "0";

    /** The Constant NIGHT_MAP_STYLE. */
    public static final String NIGHT_MAP_STYLE = "1";

    /** Default settings map version. */
    public static final byte DEF_MAP_VERSION = -1;

    /** Default setting route profile */
    public static final String DEF_ROUTE_PROFILE = "0";

    /** Default navigation type used */
    public static final String DEF_NAVIGATION_TYPE = "Real";

    /**
     * Used as the default for K_MAP_DISPLAY_IN_NAVIGATION, so it must match one of the strings
     * stored under that key.
     */
    public static final String DEF_MAP_DISPLAY_IN_NAVIGATION = "3D";

    /** The Constant DEF_SOUND_FILES_VERSION. */
    public static final String DEF_SOUND_FILES_VERSION = "0.0";

    /** The Constant DEF_MAX_MAP_CACHE_SIZE. */
    public static final byte DEF_MAX_MAP_CACHE_SIZE = 1;

    public static final String DEF_WORLD_PRICE = "";

    /**
     * Numeric choices are kept as strings, like DEF_DISTANCE_UNIT and DAY_MAP_STYLE.
     */
    public static final String DEF_AUDIO_OUTPUT = "0";

    /**
     * Built from an enum at class initialization, so it is not a compile-time constant; every
     * class reading it does so at run time, and initializing this class needs the purchasing
     * library's Offset class.
     */
    public static final String DEF_AMAZON_APPSTORE_OFFSET = Offset.BEGINNING.toString();

}
