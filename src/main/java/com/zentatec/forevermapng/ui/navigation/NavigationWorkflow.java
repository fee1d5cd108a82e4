package com.zentatec.forevermapng.ui.navigation;

/**
 * The navigation workflow's modes, read by the map view and its renderer. This build has no
 * navigation panel: the calls below only switch the modes.
 */
public class NavigationWorkflow {

    public static boolean NAVIGATION_MODE;
    public static boolean PRE_NAVIGATION_MODE;
    public static boolean PANNING_MODE;
    public static boolean OVERVIEW_MODE;
    public static boolean SETTINGS_MODE;
    public static boolean ROUTE_INFO_MODE;
    public static boolean ROADBLOCK_MODE;
    public static boolean CONTRIBUTE_MODE;
    public static boolean CONTRIBUTE_FEEDBACK_MODE;
    public static boolean CONTRIBUTE_SPEEDLIMIT_FEEDBACK_MODE;
    public static boolean TAPPING_MODE;
    /** Set when navigation starts by itself once its route is calculated. */
    public static boolean SHOULD_START_NAVIGATION;

    private static NavigationWorkflow instance;

    public static NavigationWorkflow getInstance() {
        if (instance == null) {
            instance = new NavigationWorkflow();
        }
        return instance;
    }

    /** The map stops following the position and can be moved freely. */
    public void startPanningMode() {
        PANNING_MODE = true;
        TAPPING_MODE = false;
    }

    /** The user touched the pre-navigation screen; no pre-navigation countdown runs in this build. */
    public void stopCounterForNavigationScreen() {
    }

    /** A tap during navigation shows the navigation controls. */
    public void startTappingMode() {
        TAPPING_MODE = true;
    }

    public void cancelTappingMode() {
        TAPPING_MODE = false;
    }

    /** The FCD trip id changed; no navigation panel shows it in this build. */
    public void updateFCDTripIdField() {
    }
}
