package com.zentatec.forevermapng.ui.activity;

/**
 * Shared int request codes and String keys for intent extras passed between activities. A returned
 * result is told apart only by its int code, so codes handled by the same activity need distinct
 * values. KEY_PREFERENCE_LIST carries an int that CustomPreferenceListActivity reads to pick which
 * of its lists, 0 to 8, to show. FULL_SCREEN_MINIMAL_SCREENSIZE is a size threshold, not a code.
 */
public class ActivitiesRequestCodes {
    /**
     * Specifies the display of results after a free places search
     */
    public static final int REQUEST_CODE_DISPLAY_RESULTS = 3;
    /**
     * Specifies the display of the POI details activity
     */
    public static final int REQUEST_CODE_POI_DETAIL = 2;
    /**
     * The key for WIFI settings
     */
    public static final int REQUEST_CODE_WIFI = 1;
    /**
     * Specifies the display of results after a contact search
     */
    public static final int REQUEST_CODE_CONTACT_DISPLAY_RESULTS = 9;
    /**
     * Specifies the key for the title of certain activities
     */
    public static final String KEY_ACTIVITY_TITLE = "activityTitleKey";
    /**
     * Specifies the value for data key
     */
    public static final String KEY_DATA = "dataArray";
    /**
     * Specifies the key for country select
     */
    public static final int REQUEST_CODE_COUNTRY_SELECT = 5;
    /**
     * Specifies the part of text that must be confirmed
     */
    public static final String KEY_CONFIRMED_ADDRESS_ELEMENT = "address";
    /**
     * Specifies the key for select favorite place request
     */
    public static final String KEY_FAVORITE_PLACE = "favoritePlace";
    /**
     * The select position request key
     */
    public static final int REQUEST_CODE_SELECT_POSITION = 6;
    /**
     * Key for flag
     */
    public static final String KEY_FLAG = "flag";
    /**
     * FlagPositionMe
     */
    public static final int FLAG_POSITION_ME_MODE = -1;
    /**
     * The request to use search terms
     */
    public static final int REQUEST_CODE_USE_SEARCH_TERMS = 8;
    /**
     * Minimal screen size for which the map display needs to be full screen
     */
    public static final double FULL_SCREEN_MINIMAL_SCREENSIZE = 3.85;
    /**
     * The name of the preferences list
     */
    public static final String KEY_PREFERENCE_LIST = "custom";
    /**
     * Activities start with flag activity to be free map screen only
     */
    public static final int REQUEST_FREE_MAP_SCREEN_ONLY = 12;
    /**
     * The key that is sent to the map, when the value is true, the map will set immediately the free map screen
     */
    public static final String KEY_AT_FIRST_START = "atFirstStart";
    /**
     * If the current free map screen is a candidate for giving up
     */
    public static final int REQUEST_CODE_FREE_COUNTRY_MODE = 9;
    /**
     * The request to see the purchased exclusive countries
     */
    public static final int REQUEST_PURCHASED_COUNTRIES = 10;
    /**
     * The request to see the purchased exclusive cities
     */
    public static final int REQUEST_PURCHASED_CITIES = 11;
    /**
     * The key for the type of item selected on the place searched map view
     */
    public static final String KEY_PLACE_ITEM_TYPE = "callingActivity";
    /**
     * The key for the request code
     */
    public static final String KEY_REQUEST_CODE = "requestCode";
    /**
     * The key for the map view port center
     */
    public static final String KEY_MAP_VIEWPORT_CENTER = "mapViewportCenter";
    /**
     * The key used for indicating that the request comes from the available maps list
     */
    public static final String KEY_FROM_INSTALLED_MAPS = "from Installed Maps";
    /**
     * The key specifying that the download was initiated from a notification
     */
    public static final String KEY_FROM_DOWNLOAD_NOTIFICATION = "fromDownloadNotification";
    /**
     * The select work place request key
     */
    public static final int REQUEST_CODE_SELECT_WORK_PLACE = 14;
    /**
     * The select home place request key
     */
    public static final int REQUEST_CODE_SELECT_HOME_PLACE = 13;
    /**
     * Despite its REQUEST_CODE_ prefix this is a String, so it can serve only as a key or string
     * value, never as the int request code of an activity result.
     */
    public static final String REQUEST_CODE_SHOW_SHOP_HELP = "shopHelp";
    /**
     * Specifies the request for selecting sound files
     */
    public static final int REQUEST_CODE_DOWNLOAD_SOUND_FILES = 15;
}
