package com.zentatec.ngx.tracks;

/**
 * Represents types of XML elements found in GPX files
 */
public enum SKGPXElementType {

    /**
     * The root GPX tag
     */
    GPX_ROOT,
    /**
     * Route
     */
    RTE,
    /**
     * Track
     */
    TRK,
    /**
     * Track segment
     */
    TRK_SEG,
    /**
     * Trackpoint (point on track)
     */
    TRK_POINT,
    /**
     * Routepoint (routepoint on route)
     */
    ROUTE_POINT,
    /**
     * Waypoint
     */
    WAYPOINT

}
