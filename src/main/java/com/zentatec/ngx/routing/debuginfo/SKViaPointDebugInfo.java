/*
 * Pairs one via point's information with a status that describes how the router treated it. The
 * private constructor accepts the status as a raw integer and converts it through
 * SKViaPointStatus.forInt.
 */
package com.zentatec.ngx.routing.debuginfo;

import com.zentatec.ngx.routing.SKViaPointInfo;

public class SKViaPointDebugInfo {

    private SKViaPointStatus viaPointStatus;

    private SKViaPointInfo viaPointInfo;

    public SKViaPointDebugInfo(SKViaPointStatus viaPointStatus, SKViaPointInfo viaPointInfo) {
        this.viaPointStatus = viaPointStatus;
        this.viaPointInfo = viaPointInfo;
    }

    /**
     * Throws IllegalArgumentException for any status code outside 0 to 4, before the via point
     * info is stored.
     */
    private SKViaPointDebugInfo(int viaPointStatus, SKViaPointInfo viaPointInfo) {
        this.viaPointStatus = SKViaPointStatus.forInt(viaPointStatus);
        this.viaPointInfo = viaPointInfo;
    }

    public SKViaPointStatus getViaPointStatus() {
        return viaPointStatus;
    }

    public void setViaPointStatus(SKViaPointStatus viaPointStatus) {
        this.viaPointStatus = viaPointStatus;
    }

    public SKViaPointInfo getViaPointInfo() {
        return viaPointInfo;
    }

    public void setViaPointInfo(SKViaPointInfo viaPointInfo) {
        this.viaPointInfo = viaPointInfo;
    }

    @Override
    public String toString() {
        return "SKViaPointDebugInfo [viaPointStatus=" + viaPointStatus + ", viaPointInfo=" + viaPointInfo + "]";
    }

    /**
     * Debug status of a via point.
     */
    public enum SKViaPointStatus {
        /**
         * Here the codes 0 to 4 match the declaration order, but forInt still matches on the
         * stored value. Reordering the constants therefore keeps lookups correct as long as the
         * codes stay the same.
         */
        UNDEFINED(0),
        OK(1),
        IGNORED(2),
        COULD_NOT_ROUTE_FROM(3),
        COULD_NOR_ROUTE_TO(4);

        private int value;

        private SKViaPointStatus(int value) {
            this.value = value;
        }

        public static SKViaPointStatus forInt(int value) {
            SKViaPointStatus[] enumValues = SKViaPointStatus.values();
            for (SKViaPointStatus enumValue : enumValues) {
                if (enumValue.value == value) {
                    return enumValue;
                }
            }
            throw new IllegalArgumentException("Invalid SKViaPointStatus value : " + value);
        }

        public final int getValue() {
            return value;
        }

    }

}
