/*
 * Defines the callbacks that report how a route calculation ended: a finished route, a failure
 * given as an SKRoutingErrorCode, a server-style JSON answer, a hanging online computation with an
 * integer status, and the end of all routes. The nested enum pairs each failure with a numeric
 * code.
 */
package com.zentatec.ngx.routing;

public interface SKRouteListener {

    public void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    public void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer routeJsonAnswer);

    public void onOnlineRouteComputationHanging(int status);

    /**
     * Called when all the routes are completed.
     */
    void onAllRoutesCompleted();

    /**
     * Routing error codes.
     */
    enum SKRoutingErrorCode {

        NO_RESULTS_FOUND(601),
        SAME_START_AND_DESTINATION(680),
        INVALID_START(681),
        INVALID_DESTINATION(682),
        ROUTE_CANNOT_BE_CALCULATED(683),
        INVALID_VIA_POINT(684),
        ROUTER_TIMEOUT(685),
        INTERNAL_ERROR(690),
        EXT_COMPUTATION_CANCELED(901),
        IDENTICAL_ALTERNATIVE(907),
        APP_OFFLINE(909),
        INTERNET_IS_TURNED_OFF(910);

        private int value;

        private SKRoutingErrorCode(int value) {
            this.value = value;
        }

        /**
         * Checks every constant for a matching code. Unlike SKRouteSettings.SKRouteMode.forInt, it
         * never throws, so forInt(683) and forInt(999) both return ROUTE_CANNOT_BE_CALCULATED and
         * a caller cannot tell them apart.
         */
        public static SKRoutingErrorCode forInt(int value) {
            SKRoutingErrorCode[] enumValues = SKRoutingErrorCode.values();
            for (SKRoutingErrorCode enumValue : enumValues) {
                if (enumValue.value == value) {
                    return enumValue;
                }
            }
            // Undefined route calculation failure.
            return ROUTE_CANNOT_BE_CALCULATED;
        }

        public final int getValue() {
            return value;
        }

    }

}
