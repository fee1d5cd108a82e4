/*
 * Holds five independent avoid-flags for route calculation (toll roads, highways, ferries and two
 * bicycle options) as plain getter and setter pairs, with no validation or link between the flags.
 */
package com.zentatec.ngx.routing;

public class SKRouteRestrictions {

    /**
     * Unassigned booleans default to false, so a new instance avoids nothing until a setter turns
     * a flag on.
     */
    private boolean tollRoadsAvoided;
    private boolean highWaysAvoided;
    private boolean ferriesAvoided;
    private boolean bicycleWalkAvoided;
    private boolean bicycleCarryAvoided;

    public void setTollRoadsAvoided(boolean tollRoadsAvoided) {
        this.tollRoadsAvoided = tollRoadsAvoided;
    }

    public boolean isTollRoadsAvoided() {
        return tollRoadsAvoided;
    }

    public boolean isHighWaysAvoided() {
        return highWaysAvoided;
    }

    public void setHighWaysAvoided(boolean highWaysAvoided) {
        this.highWaysAvoided = highWaysAvoided;
    }

    public boolean isFerriesAvoided() {
        return ferriesAvoided;
    }

    public void setFerriesAvoided(boolean ferriesAvoided) {
        this.ferriesAvoided = ferriesAvoided;
    }

    public boolean isBicycleWalkAvoided() {
        return bicycleWalkAvoided;
    }

    public void setBicycleWalkAvoided(boolean bicycleWalkAvoided) {
        this.bicycleWalkAvoided = bicycleWalkAvoided;
    }

    public boolean isBicycleCarryAvoided() {
        return bicycleCarryAvoided;
    }

    public void setBicycleCarryAvoided(boolean bicycleCarryAvoided) {
        this.bicycleCarryAvoided = bicycleCarryAvoided;
    }

    @Override
    public String toString() {
        // The ferries flag is labelled avoidFerries here rather than by its field name, which
        // matters when searching logs for it.
        return "SKRouteRestrictions [tollRoadsAvoided=" + tollRoadsAvoided + ", highWaysAvoided=" + highWaysAvoided + ", avoidFerries="
                + ferriesAvoided + ", bicycleWalkAvoided=" + bicycleWalkAvoided + ", bicycleCarryAvoided=" + bicycleCarryAvoided + "]";
    }

}
