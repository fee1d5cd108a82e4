package com.zentatec.ngx.tracks;

/**
 * Represents the possible types of a {@link SKTracksFile}s.
 */
public enum SKTrackType {

    /**
     * The <code>SKTracksFile</code> is a gpx file
     */
    GPX,
    /**
     * The <code>SKTracksFile</code> is a kml file
     */
    KML,
    /**
     * The <code>SKTracksFile</code> is some other kind (unsupported)
     */
    UNKNOWN
}
