/*
 * Streams a JSON style file and builds a PlaceType for each entry of the top-level "style" array
 * that has a "category" member. Within an entry, the PlaceType is created only when "category" is
 * read, so id, priority, categoryid and texture members that come before it are read and
 * discarded. Entries with no category are dropped. The list keeps the array order, and the reader
 * and its stream are closed before returning.
 */
package com.zentatec.forevermapng.util.jsonparsing;

import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapng.model.PlaceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This class parses the PoiTypes from a JsonFile
 */
public class PoiTypesJsonParser {

    private static final String NAME_KEY = "name";
    private static final String POINT_KEY = "point";
    private static final String ICON_KEY = "icon";
    private static final String TEXTURE_KEY = "texture";
    private static final String CATEGORY_KEY = "category";
    private static final String CATEGORY_ID_KEY = "categoryid";
    private static final String ID_KEY = "id";
    private static final String PRIORITY_KEY = "priority";
    private static final String STYLES_KEY = "style";

    /**
     * Parses the list of PoiType from a Json stream
     *
     * @param is - the stream with the Json data
     * @return array
     * @throws IOException if the data can't be read
     */
    public ArrayList<PlaceType> parseJsonData(InputStream is) throws IOException {
        // Entries are added in the order they appear in the style array.
        ArrayList<PlaceType> poiTypes = new ArrayList<PlaceType>();

        String name;
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        reader.setLenient(true);
        reader.beginObject();

        // Only the "style" member is used. Other top-level members are skipped whole.
        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals(STYLES_KEY)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();

                    // Stays null until "category" is read. The setters below check for it so that
                    // earlier members are ignored.
                    PlaceType poiType = null;
                    StringBuilder poiName;
                    String poiIdString;
                    String poiCategory = null;
                    double poiCategoryId;
                    int poiTypeId, zoomLevel, priority, textureId, nameCnt;
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals(CATEGORY_KEY)) {
                            // A second "category" in the same entry starts a new PlaceType, which
                            // drops the values set so far.
                            poiType = new PlaceType();
                            poiCategory = reader.nextString();
                            poiType.setCategory(poiCategory);
                        } else if (name.equals(CATEGORY_ID_KEY)) {
                            // The category id is read as a double.
                            poiCategoryId = reader.nextDouble();
                            if (poiType != null) {
                                poiType.setCategoryId(poiCategoryId);
                            }
                        } else if (name.equals(ID_KEY)) {
                            poiIdString = reader.nextString();
                            // the id has the form "<type id>.<zoom level>"
                            if (poiType != null && poiIdString.contains(".")) {
                                // For example, "12.5" gives type id 12 and zoom level 5. An id
                                // without a dot sets neither. A part that is not a number throws
                                // NumberFormatException, which this method does not catch.
                                poiTypeId = Integer.parseInt(poiIdString.substring(0, poiIdString.indexOf(".")));
                                poiType.setPlaceTypeId(poiTypeId);
                                zoomLevel = Integer.parseInt(poiIdString.substring(poiIdString.indexOf(".") + 1));
                                poiType.setZoomLevel(zoomLevel);
                            }
                        } else if (name.equals(NAME_KEY)) {
                            // Array items are joined with ";", so ["a","b","c"] becomes "a;b;c"
                            // and an empty array gives "".
                            poiName = new StringBuilder();
                            nameCnt = 0;
                            reader.beginArray();
                            while (reader.hasNext()) {
                                if (nameCnt > 0) {
                                    poiName.append(";").append(reader.nextString());
                                } else {
                                    poiName.append(reader.nextString());
                                }
                                nameCnt++;
                            }
                            reader.endArray();
                            // poiCategory and poiType are set together, so this guard also means
                            // poiType is not null.
                            if (poiCategory != null) {
                                poiType.setName(poiName.toString());
                            }
                        } else if (name.equals(PRIORITY_KEY)) {
                            priority = reader.nextInt();
                            if (poiType != null) {
                                poiType.setPriority(priority);
                            }
                        } else if (name.equals(POINT_KEY)) {
                            // Only point.icon.texture is read. All other point and icon members
                            // are skipped.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (reader.nextName().equals(ICON_KEY)) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        name = reader.nextName();
                                        if (name.equals(TEXTURE_KEY)) {
                                            textureId = reader.nextInt();
                                            if (poiType != null) {
                                                poiType.setTextureId(textureId);
                                            }
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();
                    // An entry with no category member never gets a PlaceType and is not added.
                    if (poiType != null) {
                        poiTypes.add(poiType);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }

        // Closing the JsonReader also closes the InputStreamReader and the stream passed in.
        reader.close();

        return poiTypes;
    }
}
