package com.zentatec.ngx.tracks;

/**
 * Represents a tracks point loaded from a kml/gpx file converted to java
 */
public class SKTracksPoint {

    /**
     * Coordinates, elevation and course are stored as given, with no range checks.
     */
    private double latitude;
    private double longitude;
    private double elevation;
    private int course;
    /**
     * The timestamp is kept as a plain string and never parsed here.
     */
    private String timestamp;

    /**
     * Instantiates a new sK tracks point.
     */
    public SKTracksPoint(double latitude, double longitude, double elevation, int course, String timestamp) {
        // Takes latitude before longitude, the reverse of the order in the TripAdvisor native
        // search call.
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.course = course;
        this.timestamp = timestamp;
    }

    /**
     * Gets the latitude.
     *
     * @return the double latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets the latitude.
     *
     * @param latitude the new latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Gets the longitude.
     *
     * @return the double longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets the longitude.
     *
     * @param longitude the new longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Gets the elevation.
     *
     * @return the double elevation
     */
    public double getElevation() {
        return elevation;
    }

    /**
     * Sets the elevation.
     *
     * @param elevation the new elevation
     */
    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    /**
     * Gets the course.
     *
     * @return the int course
     */
    public int getCourse() {
        return course;
    }

    /**
     * Sets the course.
     *
     * @param course the new course
     */
    public void setCourse(int course) {
        this.course = course;
    }

    /**
     * Gets the time stamp.
     *
     * @return the string time stamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the time stamp.
     *
     * @param ptsTimeStampParam the time stamp of the point
     */
    public void setTimestamp(String ptsTimeStampParam) {
        this.timestamp = ptsTimeStampParam;
    }

    @Override
    public String toString() {
        return "SKTracksPoint [latitude=" + latitude + ", longitude=" + longitude + ", elevation=" + elevation + ", course=" + course + ", timestamp=" + timestamp + "]";
    }

}
