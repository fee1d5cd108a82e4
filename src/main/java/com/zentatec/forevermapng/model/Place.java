package com.zentatec.forevermapng.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

import android.content.Context;
import android.content.res.Resources;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.util.StreamReader;

/**
 * A place on the map: coordinates (WGS84 and spherical mercator), name, POI type, address and the
 * custom-POI id it is drawn with.
 */
public class Place implements Serializable {

    /** Sorts by priority, lowest first. */
    public static final Comparator<Place> PRIORITY_COMPARATOR = new Comparator<Place>() {
        @Override
        public int compare(Place a, Place b) {
            return Integer.compare(a.priority, b.priority);
        }
    };

    private static final double EARTH_RADIUS = 6378137.0;

    private double latitude;
    private double longitude;
    private double mercatorX;
    private double mercatorY;
    private int zoomLevel;
    private int type;
    private int id;
    private int priority;
    private String name;
    private String vicinity;
    private boolean isPoi;
    private boolean destinationIsPoint;
    private boolean hasChangedName;
    private boolean currentPosition;
    private Address address;

    /** Computes the spherical-mercator coordinates (metres, as the map engine uses) from latitude/longitude. */
    public void addMercatorCoordinates(ForeverMapApplication app) {
        mercatorX = EARTH_RADIUS * Math.toRadians(longitude);
        mercatorY = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /** Keeps the map's current zoom level as the zoom at which this place shows. */
    public void setZoomLevel(ForeverMapApplication app) {
        zoomLevel = (int) app.getMapView().getZoomLevel();
    }

    /**
     * Reads one engine search result (little-endian): int name length, the name, int type, doubles
     * longitude, latitude, mercator x and y, int parent count, then per parent int level, int name
     * length and name (levels 0 country, 1 state, 2 sublocality, 3 city, 4 postal code, 5 city
     * sector, 6 vicinity, 7 house number, 8 street).
     */
    public static Place readFromInputStream(DataInputStream dis) throws IOException {
        Place p = new Place();
        p.name = StreamReader.readString(dis, StreamReader.readInt(dis));
        p.type = StreamReader.readInt(dis);
        p.longitude = StreamReader.readDouble(dis);
        p.latitude = StreamReader.readDouble(dis);
        p.mercatorX = StreamReader.readDouble(dis);
        p.mercatorY = StreamReader.readDouble(dis);
        Address a = new Address();
        boolean hasAddress = false;
        for (int i = StreamReader.readInt(dis); i > 0; i--) {
            int level = StreamReader.readInt(dis);
            String part = StreamReader.readString(dis, StreamReader.readInt(dis));
            hasAddress |= level != 6;
            switch (level) {
                case 0: a.setCountry(part); break;
                case 1: a.setState(part); break;
                case 2: a.setSublocality(part); break;
                case 3: a.setCity(part); break;
                case 4: a.setPostalCode(part); break;
                case 5: a.setCitySector(part); break;
                case 6: p.vicinity = part; break;
                case 7: a.setNumber(part); break;
                case 8: a.setStreet(part); break;
                default: break;
            }
        }
        p.address = hasAddress ? a : null;
        p.isPoi = true;
        p.destinationIsPoint = true;
        return p;
    }

    /**
     * The drawable of a category's map texture: icon_cat_&lt;texture - 1000&gt;. The three flags
     * (list, details, popup use) share one icon set here.
     */
    public static int retrunPlaceImageIdentifier(int textureId, Context context, boolean forList, boolean forDetails, boolean forPopup) {
        String name = "icon_cat_" + (textureId - 1000);
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        }
        return id;
    }

    /** False for null; else true when both are at the same mercator point. */
    public boolean isInSameLocation(Place other) {
        return other != null && other.mercatorX == mercatorX && other.mercatorY == mercatorY;
    }

    /** The name, else the first line of the address. */
    public String getDisplayedName() {
        if (name != null && name.trim().length() > 0) {
            return name;
        }
        return getFormattedAddress().split("\n")[0];
    }

    /** "street number" and "postalCode city" on two lines (empty ones left out), else the vicinity. */
    public String getFormattedAddress() {
        if (address == null) {
            return vicinity == null ? "" : vicinity;
        }
        String line1 = (nz(address.getStreet()) + " " + nz(address.getNumber())).trim();
        String line2 = (nz(address.getPostalCode()) + " " + nz(address.getCity())).trim();
        if (line1.length() == 0) {
            return line2;
        }
        return line2.length() == 0 ? line1 : line1 + "\n" + line2;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getMercatorX() {
        return mercatorX;
    }

    public void setMercatorX(double mercatorX) {
        this.mercatorX = mercatorX;
    }

    public double getMercatorY() {
        return mercatorY;
    }

    public void setMercatorY(double mercatorY) {
        this.mercatorY = mercatorY;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public void setIsPoi(boolean isPoi) {
        this.isPoi = isPoi;
    }

    public boolean isDestinationIsPoint() {
        return destinationIsPoint;
    }

    public void setDestinationIsPoint(boolean destinationIsPoint) {
        this.destinationIsPoint = destinationIsPoint;
    }

    public void setHasChangedName(boolean hasChangedName) {
        this.hasChangedName = hasChangedName;
    }

    public void setCurrentPosition(boolean currentPosition) {
        this.currentPosition = currentPosition;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
