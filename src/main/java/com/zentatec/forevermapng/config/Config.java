/*
 * Holds the app's build-time settings as static final strings: build type, platform, edition, map
 * status names and the addresses of the map, sound, TOR, rating and idealog services. Three base
 * addresses go through server(...), which swaps their scheme and host for the forevermap.server
 * system property when it is set. Addresses built by appending to those bases, such as the map
 * list and sound file list, follow the swap too. Every other address stays exactly as written.
 */
package com.zentatec.forevermapng.config;

public class Config {

    /**
     * The server setting: the system property "forevermap.server" (for example
     * "http://127.0.0.1:8089") replaces the scheme and host of the server URLs given to
     * server(...); unset, the given URLs stand.
     */
    public static final String SERVER = System.getProperty("forevermap.server");

    /** The URL with its scheme and host replaced by the server setting, when one is set. */
    public static String server(String url) {
        return SERVER == null ? url : url.replaceFirst("^\\w+://[^/]+", SERVER);
    }

    // the currently exisisting build types
    public static final String BUILD_TYPE_TEST = "test";

    public static final String BUILD_TYPE_PRODUCTION = "production";

    public static final String BUILD_TYPE_STAGING = "staging";

    // build type used for this current build
    public static final String BUILD_TYPE = BUILD_TYPE_PRODUCTION;

    /**
     * Static fields are initialised in textual order, so SERVER must stay declared above this
     * first call to server(...). Placed below it, server(...) would still read null and return the
     * URL unchanged.
     */
    public static final String MAP_SERVER_URL_TEST = server("http://cache.mapvendor.example/ngxmaps/v8_1/");

    /**
     * Built by appending to the already swapped base, so this address and DOWNLOAD_MAP_URL follow
     * the server setting as well.
     */
    public static final String MAP_XML_URL = MAP_SERVER_URL_TEST + "Maps.xml";

    public static final String DOWNLOAD_MAP_URL = MAP_SERVER_URL_TEST + "maps/";

    public static final String DOWNLOAD_SOUND_FILES_URL = server("http://droid.mapvendor.example/3.0/sound_files/");

    public static final String SOUND_FILES_XML_URL = DOWNLOAD_SOUND_FILES_URL + "sound_files_android.xml";

    /**
     * Not passed through server(...), so these two addresses ignore the server setting.
     */
    public static final String EAN_ONLILNE_CODE_FILE_URL = "http://droid.mapvendor.example/3.0/ean_online_market_nook.txt";

    public static final String EAN_CODE_FILE_URL = "http://droid.mapvendor.example/3.0/ean_market_nook.txt";

    /**
     * Of the three TOR addresses, only the production one goes through server(...). The test and
     * staging ones stay fixed.
     */
    public static final String TOR_TEST_URL = "http://tst-csp.mapvendor.example:50080/tor/";

    public static final String TOR_STAGING_URL = "http://st-tor.mapvendor.example:7070/tor/";

    public static final String TOR_PRODUCTION_URL = server("http://tor.mapvendor.example/tor/");

    public static final String URL_APPLICATION_RATE_MARKET_OTHER = "market://details?id=";

    public static final String URL_APPLICATION_RATE_MARKET_KINDLE = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * Always built from the market prefix, never the other rating prefix, whatever PLATFORM_NAME
     * is set to.
     */
    public static final String APPLICATION_MARKET_URL = URL_APPLICATION_RATE_MARKET_OTHER
            + "com.zentatec.forevermap";

    public static final String FREE_VERSION = "free";

    public static final String PAID_VERSION = "paid";

    public static final String TRIAL_VERSION = "trial";

    public static final String ONLINE_VERSION = "online";

    public static final String APP_NAME = "forevermap_ng_andr_us";

    public static final String GOOGLE_PLATFORM = "google";

    public static final String AMAZON_PLATFORM = "amazon";

    public static final String NOOK_PLATFORM = "nook";

    public static final String PLATFORM_NAME = GOOGLE_PLATFORM; // Change here if deploying on NOOK

    public static final String PHONES_PROJECT = "forevermap2_andr_phones";

    public static final String KINDLE_PROJECT = "forevermap2_kindlefire";

    // idelog application version
    public static final String APP_VERSION = "3";

    /**
     * Set to one of the four edition names declared above, here the paid one.
     */
    public static final String APPLICATION_STATUS = PAID_VERSION;

    // idealog configuration
    public static final String IDEALOG_URL_TEST = "http://labs.mapvendor.example/idealog/v1.2/pub/load/";

    public static final String IDEALOG_URL_PRODUCTION = "http://idealog.mapvendor.example/v1.2/pub/load/";

    /**
     * Holds the same text as PURCHASABLE_MAP_STATUS, not UNLOCKED_MAP_STATUS.
     */
    public static final String MAP_STATUS = "purchasable";

    public static final String PURCHASABLE_MAP_STATUS = "purchasable";
    
    public static final String UNLOCKED_MAP_STATUS = "unlocked";

    public static final String CHEAPEST_CITY = "com.sko.shop.mappckg.city_ATCITY01";

    public static final String CHEAPEST_COUNTRY = "com.sko.shop.mappckg.country_AT";

    // geocomapplay version
    public static final String GEOCOM_VERSION = "1.0";

    /**
     * A string rather than a boolean, so any reader has to compare its text.
     */
    public static final String SHOW_LOGS = "false";

    // skyhook application user name
    public static final String SKYHOOK_USERNAME = "YOUR_SKYHOOK_USERNAME";

    // skyhook authentication realm
    public static final String SKYHOOK_REALM = "YOUR_SKYHOOK_REALM";

    public static final String ZENTATEC_MAPS_URL = "http://maps.mapvendor.example/?";

}
