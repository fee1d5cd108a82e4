/*
 * Collects every input of a route request in one mutable bean: endpoints as geographic and
 * optional Mercator coordinates, route and connection modes, corridor download options, output
 * requests, restrictions, live-traffic flags, via points and alternative modes. The constructor
 * sets the defaults, and callers change them through setters before passing the object on. Start
 * and destination coordinates are updated in place. Every other reference field simply stores what
 * it is given, so lists and the restrictions object stay shared with the caller. The two nested
 * enums map modes to numeric codes and back.
 */
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMercatorCoordinate;

import java.util.List;

public class SKRouteSettings {

    /**
     * Both endpoints start at latitude 0.0 and longitude 0.0, so they are non-null after
     * construction. The coordinate setters rely on this to write into the existing instance.
     */
    private SKCoordinate startCoordinate = new SKCoordinate(0.0, 0.0);

    private SKCoordinate destinationCoordinate = new SKCoordinate(0.0, 0.0);

    /**
     * The constructor does not assign these, so both Mercator endpoints stay null until they are
     * set explicitly.
     */
    private SKMercatorCoordinate startMercatorCoordinate;

    private SKMercatorCoordinate destinationMercatorCoordinate;

    private SKRouteMode routeMode;

    private SKRouteConnectionMode routeConnectionMode;

    /**
     * The constructor default is 2000. The setter accepts any int, including zero or negative
     * values, without checking.
     */
    private int routeCorridorWidthInMeters;

    private boolean downloadRouteCorridor;

    private boolean waitForCorridorDownload;

    private boolean destinationIsPoint;

    private boolean requestCountryCodes;

    private boolean requestExtendedPoints;

    private boolean useRoadSlopes;

    private boolean routeExposed;

    private boolean filterAlternatives;

    /**
     * This is non-null after construction because the constructor creates an empty
     * SKRouteRestrictions, but setRouteRestrictions can replace it with any reference.
     */
    private SKRouteRestrictions routeRestrictions;

    private boolean useLiveTraffic;

    /**
     * A flag indicating whether to use the live traffic when computing the route ETA.
     */
    private boolean useLiveTrafficETA;

    /**
     * If it is true route advices will be requested.
     */
    private boolean requestAdvices = true;

    /**
     * The maximum number of return routes.
     */
    private int maximumReturnedRoutes = 1;

    /**
     * List of via points on the route.
     */
    private List<SKViaPoint> viaPoints;

    /**
     * A list of SKRouteAlternativeSettings objects describing alternative routes.
     */
    private List<SKRouteAlternativeSettings> alternativeRouteModes;

    /**
     * Repeats the coordinate, requestAdvices and maximumReturnedRoutes initializers, then fixes
     * the defaults: EFFICIENT mode, HYBRID connection, a 2000 m corridor that is downloaded
     * without waiting, a point destination, advices on, one route, an exposed route, and every
     * other flag off. Via points and alternative modes are left null.
     */
    public SKRouteSettings() {
        startCoordinate = new SKCoordinate(0.0, 0.0);
        destinationCoordinate = new SKCoordinate(0.0, 0.0);
        routeMode = SKRouteMode.EFFICIENT;
        routeConnectionMode = SKRouteConnectionMode.HYBRID;
        routeCorridorWidthInMeters = 2000;
        downloadRouteCorridor = true;
        waitForCorridorDownload = false;
        destinationIsPoint = true;
        requestCountryCodes = false;
        requestExtendedPoints = false;
        useRoadSlopes = false;
        maximumReturnedRoutes = 1;
        routeExposed = true;
        filterAlternatives = false;
        requestAdvices = true;
        routeRestrictions = new SKRouteRestrictions();
        useLiveTraffic = false;
        useLiveTrafficETA = false;
    }

    public SKCoordinate getStartCoordinate() {
        return startCoordinate;
    }

    /**
     * Reads latitude and longitude from the argument, so the argument must not be null. When the
     * held coordinate exists, the values are written into it. The object returned earlier by
     * getStartCoordinate therefore sees the new values, and later changes to the argument do not
     * reach these settings.
     */
    public void setStartCoordinate(SKCoordinate startCoordinate) {
        if (this.startCoordinate == null) {
            this.startCoordinate = SKCoordinate.copyOf(startCoordinate);
        } else {
            this.startCoordinate.setLatitude(startCoordinate.getLatitude());
            this.startCoordinate.setLongitude(startCoordinate.getLongitude());
        }
    }

    public SKCoordinate getDestinationCoordinate() {
        return destinationCoordinate;
    }

    /**
     * Performs the same in-place update as setStartCoordinate, with the same non-null requirement
     * on the argument.
     */
    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        if (this.destinationCoordinate == null) {
            this.destinationCoordinate = SKCoordinate.copyOf(destinationCoordinate);
        } else {
            this.destinationCoordinate.setLatitude(destinationCoordinate.getLatitude());
            this.destinationCoordinate.setLongitude(destinationCoordinate.getLongitude());
        }
    }

    public SKRouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    /**
     * Returns the stored list itself, which is null until setAlternativeRouteModes is called;
     * changing the list changes these settings.
     */
    public List<SKRouteAlternativeSettings> getAlternativeRouteModes() {
        return alternativeRouteModes;
    }

    public void setAlternativeRouteModes(List<SKRouteAlternativeSettings> alternativeRouteModes) {
        this.alternativeRouteModes = alternativeRouteModes;
    }

    public SKRouteConnectionMode getRouteConnectionMode() {
        return routeConnectionMode;
    }

    public void setRouteConnectionMode(SKRouteConnectionMode routeConnectionMode) {
        this.routeConnectionMode = routeConnectionMode;
    }

    public boolean getDownloadRouteCorridor() {
        return downloadRouteCorridor;
    }

    public void setDownloadRouteCorridor(boolean downloadRouteCorridor) {
        this.downloadRouteCorridor = downloadRouteCorridor;
    }

    public int getRouteCorridorWidthInMeters() {
        return routeCorridorWidthInMeters;
    }

    public void setRouteCorridorWidthInMeters(int routeCorridorWidthInMeters) {
        this.routeCorridorWidthInMeters = routeCorridorWidthInMeters;
    }

    public boolean isWaitForCorridorDownload() {
        return waitForCorridorDownload;
    }

    public void setWaitForCorridorDownload(boolean waitForCorridorDownload) {
        this.waitForCorridorDownload = waitForCorridorDownload;
    }

    public boolean getDestinationIsPoint() {
        return destinationIsPoint;
    }

    public void setDestinationIsPoint(boolean destinationIsPoint) {
        this.destinationIsPoint = destinationIsPoint;
    }

    public boolean isUseRoadSlopes() {
        return useRoadSlopes;
    }

    public void setUseRoadSlopes(boolean useRoadSlopes) {
        this.useRoadSlopes = useRoadSlopes;
    }

    public int getMaximumReturnedRoutes() {
        return maximumReturnedRoutes;
    }

    /**
     * Stored as given, with no range check; the constructor default is 1.
     */
    public void setMaximumReturnedRoutes(int maximumReturnedRoutes) {
        this.maximumReturnedRoutes = maximumReturnedRoutes;
    }

    public boolean isRequestCountryCodes() {
        return requestCountryCodes;
    }

    public void setRequestCountryCodes(boolean requestCountryCodes) {
        this.requestCountryCodes = requestCountryCodes;
    }

    public boolean isRequestExtendedPoints() {
        return requestExtendedPoints;
    }

    public void setRequestExtendedPoints(boolean requestExtendedPoints) {
        this.requestExtendedPoints = requestExtendedPoints;
    }

    public boolean isRequestAdvices() {
        return requestAdvices;
    }

    public void setRequestAdvices(boolean requestAdvices) {
        this.requestAdvices = requestAdvices;
    }

    public List<SKViaPoint> getViaPoints() {
        return viaPoints;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later edits to that list are
     * visible here.
     */
    public void setViaPoints(List<SKViaPoint> viaPoints) {
        this.viaPoints = viaPoints;
    }

    public boolean isRouteExposed() {
        return routeExposed;
    }

    public void setRouteExposed(boolean routeExposed) {
        this.routeExposed = routeExposed;
    }

    public boolean isFilterAlternatives() {
        return filterAlternatives;
    }

    public void setFilterAlternatives(boolean filterAlternatives) {
        this.filterAlternatives = filterAlternatives;
    }

    public boolean isUseLiveTraffic() {
        return useLiveTraffic;
    }

    public void setUseLiveTraffic(boolean useLiveTraffic) {
        this.useLiveTraffic = useLiveTraffic;
    }

    /**
     * Returns the live restrictions object, so toggling a flag on it changes these settings
     * directly.
     */
    public SKRouteRestrictions getRouteRestrictions() {
        return routeRestrictions;
    }

    public void setRouteRestrictions(SKRouteRestrictions routeRestrictions) {
        this.routeRestrictions = routeRestrictions;
    }

    public boolean isUseLiveTrafficETA() {
        return useLiveTrafficETA;
    }

    public void setUseLiveTrafficETA(boolean useLiveTrafficETA) {
        this.useLiveTrafficETA = useLiveTrafficETA;
    }

    public SKMercatorCoordinate getStartMercatorCoordinate() {
        return startMercatorCoordinate;
    }

    public void setStartMercatorCoordinate(SKMercatorCoordinate startMercatorCoordinate) {
        this.startMercatorCoordinate = startMercatorCoordinate;
    }

    public SKMercatorCoordinate getDestinationMercatorCoordinate() {
        return destinationMercatorCoordinate;
    }

    public void setDestinationMercatorCoordinate(SKMercatorCoordinate destinationMercatorCoordinate) {
        this.destinationMercatorCoordinate = destinationMercatorCoordinate;
    }

    @Override
    public String toString() {
        // Several labels differ from the field names: countryCodesReturned,
        // extendedPointsReturned, exposeRoute and noOfRoutes stand for requestCountryCodes,
        // requestExtendedPoints, routeExposed and maximumReturnedRoutes.
        return "SKRouteSettings [startCoordinate=" + startCoordinate + ", destinationCoordinate=" + destinationCoordinate
                + ", startMercatorCoordinate=" + startMercatorCoordinate + ", destinationMercatorCoordinate=" + destinationMercatorCoordinate
                + ", routeMode=" + routeMode + ", routeConnectionMode=" + routeConnectionMode + ", downloadRouteCorridor="
                + downloadRouteCorridor + ", routeCorridorWidthInMeters=" + routeCorridorWidthInMeters + ", waitForCorridorDownload="
                + waitForCorridorDownload + ", destinationIsPoint=" + destinationIsPoint + ", countryCodesReturned=" + requestCountryCodes
                + ", extendedPointsReturned=" + requestExtendedPoints + ", requestAdvices=" + requestAdvices + ", exposeRoute=" + routeExposed
                + ", noOfRoutes=" + maximumReturnedRoutes + ", alternativeRouteModes=" + alternativeRouteModes + ", viaPoints=" + viaPoints
                + ", useRoadSlopes=" + useRoadSlopes + ", routeRestrictions=" + routeRestrictions + ", filterAlternatives="
                + filterAlternatives + ", useLiveTraffic=" + useLiveTraffic + ", useLiveTrafficETA=" + useLiveTrafficETA + "]";
    }

    /**
     * Different route connection modes.
     */
    public enum SKRouteConnectionMode {
        /** The route is computed offline. */
        OFFLINE(1),
        /** The route is computed online. */
        ONLINE(0),
        /** The route is computed online or offline. */
        HYBRID(2);

        /** The numeric value of the mode. */
        private int value;

        private SKRouteConnectionMode(int value) {
            this.value = value;
        }

        /**
         * The numeric value of the mode.
         */
        public final int getValue() {
            return value;
        }

        /**
         * Retrieves a route connection mode based on given value.
         * 
         * @param value
         *            The value.
         * @return The route connection mode.
         */
        public static SKRouteConnectionMode forInt(int value) {
            // Matches on the stored code, not the declaration position. ONLINE is declared second,
            // so its ordinal() is 1 while getValue() is 0, and forInt(1) returns OFFLINE.
            SKRouteConnectionMode[] routeConnectionModes = SKRouteConnectionMode.values();
            for (SKRouteConnectionMode routeConnectionMode : routeConnectionModes) {
                if (routeConnectionMode.value == value) {
                    return routeConnectionMode;
                }
            }
            // Any code other than 0, 1 or 2 is rejected with an IllegalArgumentException instead
            // of falling back to a default.
            throw new IllegalArgumentException("Invalid SKRouteConnectionMode value : " + value);
        }
    }

    /**
     * Different route modes.
     */
    public enum SKRouteMode {
        CAR_SHORTEST(0),
        CAR_FASTEST(1),
        EFFICIENT(2),
        PEDESTRIAN(3),
        BICYCLE_FASTEST(4),
        BICYCLE_SHORTEST(5),
        BICYCLE_QUIETEST(6),
        /**
         * Codes jump from 6 to 12, so BUS_FASTEST has ordinal 7 but value 12, and forInt throws
         * for any code from 7 through 11.
         */
        BUS_FASTEST(12),
        CAR_BUS_FASTEST(13);

        /** The numeric value of the mode. */
        private int value;

        private SKRouteMode(int value) {
            this.value = value;
        }

        /**
         * The numeric value of the mode.
         */
        public final int getValue() {
            return value;
        }

        /**
         * Retrieves a route mode based on given value.
         * 
         * @param value
         *            The value.
         * @return The route mode.
         */
        public static SKRouteMode forInt(int value) {
            // Does a linear scan over a fresh values() array on each call. An unmatched code
            // throws rather than returning a default mode.
            SKRouteMode[] routeModes = SKRouteMode.values();
            for (SKRouteMode routeMode : routeModes) {
                if (routeMode.value == value) {
                    return routeMode;
                }
            }
            throw new IllegalArgumentException("Invalid SKRouteMode value : " + value);
        }

    }

}
