package com.zentatec.ngx.tracks;

/**
 * Class representing a tracks file which can have a hierarchical structure of <code>SKTrackElement</code> representing containers (similar to folders in a file system)
 * and leaf elements. For gpx/kml files as containers are wpts, trkpts, tracks, routes and for leafs are waypoints, points on tracks, routes.
 */
public class SKTracksFile {

    private int id;
    /**
     * Kept as an SKTrackType ordinal. The no-argument constructor leaves 0, so getTrackType
     * reports GPX until a type is set.
     */
    private int trackType;
    private String path;
    private SKTrackElement rootTrackElement;

    static {
        // Loads the native library before loadtracksfile or any other native method here can be
        // called.
        System.loadLibrary("ngnative");
    }

    /**
     * Takes the type as a raw int with no range check, so an invalid value only fails later in
     * getTrackType.
     */
    private SKTracksFile(int id, String path, int type, SKTrackElement rootTrackElement) {
        super();
        this.id = id;
        this.path = path;
        this.rootTrackElement = rootTrackElement;
        trackType = type;
    }

    /**
     * Instantiates a new SKTracksFile.
     *
     * @param id               the id
     * @param path             the path
     * @param trackType        the track type
     * @param rootTrackElement the root track element
     */
    public SKTracksFile(int id, String path, SKTrackType trackType, SKTrackElement rootTrackElement) {
        // trackType must be non-null, or ordinal() throws. The root element is stored as given.
        super();
        this.id = id;
        this.path = path;
        this.rootTrackElement = rootTrackElement;
        this.trackType = trackType.ordinal();
    }

    /**
     * Instantiates a new empty <code>SKTracksFile</code>
     */
    public SKTracksFile() {
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the id.
     *
     * @param id the new id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the path to the file in the file system.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path.
     *
     * @param path the new path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the root track element of this tracks file. This element represents the element that contains all other elements in this tracks file.
     *
     * @return the root track element
     */
    public SKTrackElement getRootTrackElement() {
        return rootTrackElement;
    }

    /**
     * Sets the root element.
     *
     * @param rootElement the new root element
     */
    public void setRootTrackElement(SKTrackElement rootElement) {
        this.rootTrackElement = rootElement;
    }

    /**
     * Gets the type of this tracks file (gpx, kml file, or other type).
     *
     * @return the track type
     */
    public SKTrackType getTrackType() {
        // Maps the stored ordinal back through values(). A value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return SKTrackType.values()[trackType];
    }

    /**
     * Gets the iTrackType of this tracks file (gpx, kml file, or other iType).
     *
     * @return the iTrackType
     */
    public int getITrackType() {
        return trackType;
    }

    /**
     * Sets the track type.
     *
     * @param trackType the new track type
     */
    public void setTrackType(SKTrackType trackType) {
        this.trackType = trackType.ordinal();
    }

    @Override
    public String toString() {
        // Includes the full toString of the root element.
        return "SKTracksFile [id=" + this.id + ", path=" + this.path + ", rootTrackElement=" + this.rootTrackElement + ", iTrackType=" + this.trackType + "]";
    }

    /**
     * Native method that will return a new <code>SKTracksFile</code> object, based on the path received as parameter.
     *
     * @param pathParam the path param
     * @return a new created <code>SKTracksFile</code> object
     */
    private static native SKTracksFile loadtracksfile(String pathParam);

    /**
     * Load at path.
     *
     * @param pathParam the path param
     * @return a new SKTracksFile from the given path
     */
    public static SKTracksFile loadAtPath(String pathParam) {
        // Returns exactly what the native loader returns for the given path.
        return loadtracksfile(pathParam);
    }

    /**
     * Native save file.
     *
     * @param trackFile the track file
     * @param path      the path
     * @return true, if successful
     */
    private native boolean savetracksfile(SKTracksFile trackFile, String path);


    /**
     * Save the tracks file to its stored path
     *
     * @return true if saved successfully, false otherwise
     */
    public boolean save() {
        // Writes to the stored path. After the no-argument constructor that path is null until
        // setPath is called.
        return savetracksfile(this, this.path);
    }

    /**
     * Save the tracks file to the received path
     *
     * @param trackPath the path where to save the tracks file
     * @return true if saved successfully, false otherwise
     */
    public boolean saveAtPath(String trackPath) {
        // Leaves the stored path unchanged, so a later save() still writes to getPath().
        return savetracksfile(this, trackPath);
    }

    /**
     * Native method that restores the given tracks file.
     *
     * @param trackFile the <code>SKTracksFile</code> object to restore
     * @return true if successful, false otherwise
     */
    private native boolean restoretracksfile(SKTracksFile trackFile);

    /**
     * Tries to undo all unsaved changes to this file
     *
     * @return true if unsaved changes have been removed successfully, false otherwise
     */
    public boolean restore() {
        // Applies to this file object as the native side knows it. The result is passed through
        // unchanged.
        return restoretracksfile(this);
    }

}
