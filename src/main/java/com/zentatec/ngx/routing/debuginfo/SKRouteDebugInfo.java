/*
 * Bundles the diagnostic outcome of one route calculation: the resulting route info, a status list
 * for each via point, a calculation status and the connection mode used. The public constructor
 * takes enum values directly. The private one takes raw integer codes and converts them through
 * the forInt lookups of SKRouteStatus and SKRouteConnectionMode. The class holds references only
 * and validates nothing beyond those lookups.
 */
package com.zentatec.ngx.routing.debuginfo;

import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SKRouteDebugInfo {

    private SKRouteInfo routeInfo;

    /**
     * Stored by reference and may be null, which toString handles explicitly.
     */
    private List<SKViaPointDebugInfo> viaPointsDebugInfo;

    private SKRouteStatus routeCalculationStatus;

    private SKRouteSettings.SKRouteConnectionMode routeConnectionMode;

    public SKRouteDebugInfo(SKRouteInfo routeInfo, List<SKViaPointDebugInfo> viaPointsDebugInfo, SKRouteStatus routeCalculationStatus,
            SKRouteSettings.SKRouteConnectionMode routeConnectionMode) {
        this.routeInfo = routeInfo;
        this.viaPointsDebugInfo = viaPointsDebugInfo;
        this.routeCalculationStatus = routeCalculationStatus;
        this.routeConnectionMode = routeConnectionMode;
    }

    /**
     * Turns raw integers into enums. An unknown code, such as status 34 or connection mode 3,
     * makes forInt throw IllegalArgumentException, so the constructor returns no object. The list
     * parameter is typed ArrayList but is stored in the List field.
     */
    private SKRouteDebugInfo(SKRouteInfo routeInfo, ArrayList<SKViaPointDebugInfo> viaPointsDebugInfo, int routeCalculationStatus,
            int routeConnectionMode) {
        this.routeInfo = routeInfo;
        this.viaPointsDebugInfo = viaPointsDebugInfo;
        this.routeCalculationStatus = SKRouteStatus.forInt(routeCalculationStatus);
        this.routeConnectionMode = SKRouteSettings.SKRouteConnectionMode.forInt(routeConnectionMode);
    }

    /**
     * Creates an empty debug info; the argument is not used.
     */
    public SKRouteDebugInfo(int value) {
    }

    public SKRouteInfo getRouteInfo() {
        return routeInfo;
    }

    public void setRouteInfo(SKRouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }

    public List<SKViaPointDebugInfo> getViaPointsDebugInfo() {
        return viaPointsDebugInfo;
    }

    public void setViaPointsDebugInfo(List<SKViaPointDebugInfo> viaPointsDebugInfo) {
        this.viaPointsDebugInfo = viaPointsDebugInfo;
    }

    public SKRouteStatus getRouteCalculationStatus() {
        return routeCalculationStatus;
    }

    public void setRouteCalculationStatus(SKRouteStatus routeCalculationStatus) {
        this.routeCalculationStatus = routeCalculationStatus;
    }

    public SKRouteSettings.SKRouteConnectionMode getRouteConnectionMode() {
        return routeConnectionMode;
    }

    public void setRouteConnectionMode(SKRouteSettings.SKRouteConnectionMode routeConnectionMode) {
        this.routeConnectionMode = routeConnectionMode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SKRouteDebugInfo [routeInfo=");
        sb.append(routeInfo);
        sb.append(", routeCalculationStatus=");
        sb.append(routeCalculationStatus);
        sb.append(", routeConnectionMode=");
        sb.append(routeConnectionMode);
        sb.append(", viaPointsDebugInfo=");
        // A null list prints as null. Otherwise the list is copied into an array so that
        // Arrays.toString renders each element's toString between brackets, for example [a, b].
        if (viaPointsDebugInfo == null) {
            sb.append("null");
        } else {
            sb.append(Arrays.toString(viaPointsDebugInfo.toArray(new SKViaPointDebugInfo[] {})));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Different route calculation status codes.
     */
    public enum SKRouteStatus {
        /**
         * UNDEFINED is -1 and SUCCESS is 0, so every code is one below its ordinal: INVALID_START
         * has ordinal 3 but value 2. Use getValue, not ordinal(), when exchanging codes.
         */
        UNDEFINED(-1),
        SUCCESS(0),
        START_AND_DESTINATION_ARE_THE_SAME(1),
        INVALID_START(2),
        INVALID_DESTINATION(3),
        INVALID_ROUTE_MODE(4),
        FAILED_READING_ROUTING_PROFILES(5),
        INCONSISTENT_ROUTE_PROFILES(6),
        COUNTRY_PROFILE_DEFINED_MULTIPLE_TIMES(7),
        INVALID_COUNTRY_CODE(8),
        COMPUTATION_CANCELED(9),
        COMPUTATION_ERROR(10),
        NOT_ENOUGH_MEMORY(11),
        ROUTE_CAN_NOT_BE_CALCULATED(12),
        META_FILES_ISSUE(13),
        APP_IS_OFFLINE(14),
        INTERNET_IS_TURNED_OFF(15),
        CALCULATION_IN_PROGRESS(16),
        INVALIDATED_ALTERNATIVE(17),
        ROUTER_NOT_INITIALIZED(18),
        NO_EXPOSED_ROUTE(19),
        OUTPUT_NOT_REQUESTED_BY_COMPUTATION(20),
        INVALID_ROUTE_INDEX(21),
        INVALID_ROUTE_ID(22),
        MISSING_ELEVATION_TILE(23),
        MISSING_BIKE_BARRIERS_CONFIG_FILE(24),
        INCONSISTENT_BIKE_BARRIERS_CONFIG_FILE(25),
        MISSING_SLOPES_CONFIG_FILE(26),
        INCONSISTENT_SLOPES_CONFIG_FILE(27),
        MISSING_ROAD_SURFACE_CONFIG_FILE(28),
        INCONSISTENT_ROAD_SURFACE_CONFIG_FILE(29),
        MISSING_ROAD_WIDTH_CONFIG_FILE(30),
        INCONSISTENT_ROAD_WIDTH_CONFIG_FILE(31),
        INCONSISTENT_CONFIG_FILE(32),
        INCOMPATIBLE_SERVER_MAPS(33);

        private int value;

        private SKRouteStatus(int value) {
            this.value = value;
        }

        /**
         * Matches on the stored code; any code outside -1 to 33 throws IllegalArgumentException.
         */
        public static SKRouteStatus forInt(int value) {
            SKRouteStatus[] repStatuses = SKRouteStatus.values();
            for (SKRouteStatus repStatus : repStatuses) {
                if (repStatus.value == value) {
                    return repStatus;
                }
            }
            throw new IllegalArgumentException("Invalid SKViaPointStatus value : " + value);
        }

        public final int getValue() {
            return value;
        }

    }

}
