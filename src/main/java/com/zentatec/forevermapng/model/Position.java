/*
 * Immutable value pair used as a hash key: BaseActivity keys deleted favourites by mercator x/y,
 * so equals and hashCode are defined by the two doubles.
 */
package com.zentatec.forevermapng.model;

import java.io.Serializable;

/** A pair of coordinates (latitude/longitude or mercator x/y), equal by value. */
public class Position implements Serializable {

    private final double latitude;
    private final double longitude;

    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        // Exact == comparison on both doubles, so positions match only when both coordinates are
        // bit-for-bit equal numbers.
        return o instanceof Position && ((Position) o).latitude == latitude && ((Position) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        // Each coordinate's Double hash is combined with the usual 31 multiplier.
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }
}
