package com.zentatec.ngx.tracks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that represents loaded KML/GPX elements. Every element, starting from root element,
 * which is the loaded file, to the last children inside can be fetched and localized by this structure.
 */
public class SKTrackElement {

    /**
     * Holds the id of the SKTracksFile that contains this element.
     */
    private int fileId;
    private int id;
    /**
     * Stays -1 until setRenderId is called. None of the constructors set it.
     */
    private long renderId = -1;
    private String name;
    /**
     * The type is kept as an SKTrackElementType ordinal. getType maps it back through values(), so
     * reordering those constants changes what a stored value means.
     */
    private int typeOrdinal;
    private String extensions;
    private float[] renderAttributes;

    static {
        // Loads the native library before any native method of this class can be called.
        System.loadLibrary("ngnative");
    }

    /**
     * Instantiates a new SK track element.
     */
    public SKTrackElement() {
    }

    /**
     * Takes the type as a raw ordinal with no range check, so a bad value only fails later in
     * getType. The array is kept by reference, not copied.
     */
    private SKTrackElement(int id, int fileId, String name, String extensions, int iType, float[] renderAttributes) {
        super();
        this.id = id;
        this.fileId = fileId;
        this.name = name;
        typeOrdinal = iType;
        this.extensions = extensions;
        this.renderAttributes = renderAttributes;
    }

    /**
     * Instantiates a new SK track element.
     *
     * @param id               the id
     * @param fileId           the id of the <code>SKTracksFile</code>
     * @param name             the name
     * @param extensions       the extensions
     * @param type             the type
     * @param renderAttributes the render attributes
     */
    public SKTrackElement(int id, int fileId, String name, String extensions, SKTrackElementType type, float[] renderAttributes) {
        // type must be non-null, or ordinal() throws. renderAttributes is stored by reference,
        // unlike setRenderAttributes, which copies it.
        super();
        this.id = id;
        this.fileId = fileId;
        this.name = name;
        typeOrdinal = type.ordinal();
        this.extensions = extensions;
        this.renderAttributes = renderAttributes;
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
     * Gets the render id.
     *
     * @return the render id
     */
    public long getRenderId() {
        return renderId;
    }

    /**
     * Sets the render id.
     *
     * @param renderId the new render id
     */
    public void setRenderId(long renderId) {
        this.renderId = renderId;
    }

    /**
     * Gets the id of the <code>SKTracksFile</code> which is the container of the track element
     *
     * @return the file id
     */
    public int getFileId() {
        return fileId;
    }

    /**
     * Sets the file id.
     *
     * @param fileId the id of the <code>SKTracksFile</code>
     */
    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the type associated with the element.
     *
     * @return the type of the element
     */
    public SKTrackElementType getType() {
        // An ordinal outside values() throws ArrayIndexOutOfBoundsException. The no-argument
        // constructor leaves 0, which is TRACK_POINT.
        return SKTrackElementType.values()[typeOrdinal];
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(SKTrackElementType type) {
        // A null type throws NullPointerException.
        typeOrdinal = type.ordinal();
    }

    /**
     * Gets the i type.
     *
     * @return the i type
     */
    private int getIType() {
        return typeOrdinal;
    }

    /**
     * Gets the extensions.
     *
     * @return the extensions
     */
    public String getExtensions() {
        return extensions;
    }

    /**
     * Sets the extensions.
     *
     * @param extensions the new extensions
     */
    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    /**
     * Gets the render attributes.
     *
     * @return the render attributes
     */
    public float[] getRenderAttributes() {
        // Returns the internal array, so changes the caller makes to it show up in this element.
        return renderAttributes;
    }

    /**
     * Sets the render attributes.
     *
     * @param renderAttributes the new render attributes
     */
    public void setRenderAttributes(float[] renderAttributes) {
        // A null argument keeps the previous array. Otherwise a copy is stored, so later changes
        // to the caller's array do not reach this element.
        if (renderAttributes != null) {
            this.renderAttributes = Arrays.copyOf(renderAttributes, renderAttributes.length);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SKTrackElement [id=");
        builder.append(id);
        builder.append(", fileId=");
        builder.append(fileId);
        builder.append(", renderId=");
        builder.append(renderId);
        builder.append(", name=");
        builder.append(name);
        builder.append(", iType=");
        builder.append(typeOrdinal);
        builder.append(", extensions=");
        builder.append(extensions);
        builder.append(", renderAttributes=");
        builder.append(Arrays.toString(renderAttributes));
        builder.append("]");
        return builder.toString();
    }

    /**
     * Gets the first level of children elements
     *
     * @return the children elements
     */
    public List<SKTrackElement> getChildElements() {
        // Walks the first child and then each next sibling until null. The list keeps sibling
        // order and is empty, never null, when there are no children.
        List<SKTrackElement> childrenList = new ArrayList<SKTrackElement>();
        SKTrackElement result = getfirstchildelement(this);
        if (result != null) {
            childrenList.add(result);
            SKTrackElement nextElement = getnextsiblingelement(result);
            while (nextElement != null) {
                childrenList.add(nextElement);
                nextElement = getnextsiblingelement(nextElement);
            }
        }
        return childrenList;
    }

    /**
     * Gets all descendants in the hierarchy with a recursive approach
     *
     * @return all descendants found in the hierarchy
     */
    public List<SKTrackElement> getAllDescendants() {
        // Adds all direct children first, then each child's subtree in turn. For a root with
        // children A and B, where A has child A1, the result is [A, B, A1]. Recursion goes as deep
        // as the tree.
        List<SKTrackElement> allDescendants = new ArrayList<SKTrackElement>();
        List<SKTrackElement> childDescendants = getChildElements();
        allDescendants.addAll(childDescendants);
        for (SKTrackElement baby : childDescendants) {
            allDescendants.addAll(baby.getAllDescendants());
        }
        return allDescendants;
    }

    /**
     * Gets the children elements having the given gpx element type.
     *
     * @param gpxElementTypeParam the gpx element type param
     * @return the children elements having the given element type
     */
    public List<SKTrackElement> getChildrenElementsWithType(SKGPXElementType gpxElementTypeParam) {
        // Matches on the native GPX type number against the parameter's ordinal. With no children
        // the parameter is never read, so a null parameter only throws when a first child exists.
        List<SKTrackElement> childrenList = new ArrayList<SKTrackElement>();
        SKTrackElement firstElement = getfirstchildelement(this);
        if (firstElement != null) {
            if (gpxElementTypeParam.ordinal() == getgpxtypefromtrackelementmetadata(firstElement)) {
                childrenList.add(firstElement);
            }
            SKTrackElement nextElement = getnextsiblingelement(firstElement);
            while (nextElement != null) {
                if (gpxElementTypeParam.ordinal() == getgpxtypefromtrackelementmetadata(nextElement)) {
                    childrenList.add(nextElement);
                }
                nextElement = getnextsiblingelement(nextElement);
            }
        }
        return childrenList;
    }

    /**
     * Gets all <code>SKTracksPoint</code> objects that are associated with this <code>SKTrackElement</code> as collection.
     *
     * @return the points on track element in one collection
     */
    public List<SKTracksPoint> getPointsOnTrackElement() {
        // Returns whatever list the native call produces for this element.
        return getgeometryfortrackelement(this);
    }

    /**
     * Gets all elements that have been explicitly loaded to the engine.
     *
     * @return the all loaded elements
     */
    public static List<SKTrackElement> getAllLoadedElements() {
        // Static, so it needs no element instance. The result comes straight from the native call.
        return getallelementmetas();
    }

    /**
     * Gets the standard gpx element type.
     *
     * @return the gpx element type
     */
    public SKGPXElementType getGPXElementType() {
        // The native int indexes SKGPXElementType.values(), so the order of those constants must
        // match the native numbering. A value out of range throws ArrayIndexOutOfBoundsException.
        return SKGPXElementType.values()[getgpxtypefromtrackelementmetadata(this)];
    }

    /**
     * Native method that adds a new collection to the parent collection received as parameter.
     *
     * @param parentTrackElement the parent track element
     * @param elementName        the element name
     * @param isRoutepoint       the is routepoint
     * @return the sK track element
     */
    private native SKTrackElement addcollection(SKTrackElement parentTrackElement, String elementName, boolean isRoutepoint);

    /**
     * Adds a new collection to the parent collection received so that it is added after the element received as parameter.
     *
     * @param parentTrackElement the parent track element
     * @param afterTrackElement  the after track element
     * @param elementName        the element name
     * @param isRoutepoint       the is routepoint
     * @return the sK track element
     */
    private native SKTrackElement addcollectionafterelement(SKTrackElement parentTrackElement, SKTrackElement afterTrackElement, String elementName, boolean isRoutepoint);

    /**
     * Adds a new collection to the parent collection received so that it is added before the element received as parameter.
     *
     * @param parentTrackElement  the parent track element
     * @param beforeTrackElement  the before track element
     * @param elementName         the element name
     * @param isRoutepoint        the is routepoint
     * @return the sK track element
     */
    private native SKTrackElement addcollectionbeforeelement(SKTrackElement parentTrackElement, SKTrackElement beforeTrackElement, String elementName, boolean isRoutepoint);

    /**
     * Native method that adds a new point as child to the parent collection received as parameter.
     *
     * @param parentTrackElement  the parent track element
     * @param elementName         the element name
     * @param pointToAdd      the point to add
     * @return the sK track element
     */
    private native SKTrackElement addpointtocollection(SKTrackElement parentTrackElement, String elementName, SKTracksPoint pointToAdd);

    /**
     * Adds a new point as child to the parent collection so that it is added after the element received as parameter.
     *
     * @param parentTrackElement  the parent track element
     * @param afterTrackElement   the after track element
     * @param elementName         the element name
     * @param pointToAdd      the point to add
     * @return the sK track element
     */
    private native SKTrackElement addpointtocollectionafterelement(SKTrackElement parentTrackElement, SKTrackElement afterTrackElement, String elementName, SKTracksPoint pointToAdd);

    /**
     * Adds a new point as child to the parent collection so that it is added before the element received as parameter.
     *
     * @param parentTrackElement  the parent track element
     * @param beforeTrackElement  the before track element
     * @param elementName         the element name
     * @param pointToAdd      the point to add
     * @return the sK track element
     */
    private native SKTrackElement addpointtocollectionbeforeelement(SKTrackElement parentTrackElement, SKTrackElement beforeTrackElement, String elementName, SKTracksPoint pointToAdd);

    /**
     * Removes a child from its parent collection.
     *
     * @param elementToRemove the element to remove
     * @return true, if successful
     */
    private native boolean removetrackelement(SKTrackElement elementToRemove);

    /**
     * Native method for getting the first child element of the element received as parameter
     *
     * @param parentTrackElement the parent track element
     * @return the first child element
     */
    private native SKTrackElement getfirstchildelement(SKTrackElement parentTrackElement);

    /**
     * Native method that gets the next sibling of an element.
     *
     * @param trackElementMeta the track element
     * @return the next sibling element
     */
    private native SKTrackElement getnextsiblingelement(SKTrackElement trackElementMeta);

    /**
     * Native method to get the <code>SKTracksPoint</code> objects that are associated with this <code>SKTrackElement</code> as collection
     *
     * @param trackElement the track element
     * @return the gPX points from track element
     */
    private native List<SKTracksPoint> getgeometryfortrackelement(SKTrackElement trackElement);

    /**
     * Gets all loaded track elements.
     *
     * @return the loaded track elements
     */
    private static native List<SKTrackElement> getallelementmetas();

    /**
     * Gets the gpx element type.
     *
     * @param element the element
     * @return the gpx element type
     */
    private native int getgpxtypefromtrackelementmetadata(SKTrackElement element);

}
