/*
 * Reads a server bookmark response as a stream, keeping the status and either one bookmark or a
 * map of bookmarks, and builds bookmark JSON from a Place for sending to the server.
 * parseResponseData picks the members to read from the response type and hands each bookmark
 * object to parseBookmark; parseBookmarkList calls parseBookmark for each array element and keys
 * the results by Mercator position. Results stay in instance fields that the getters return, so a
 * parse must run before they are read. Fields the last parse did not fill keep their earlier
 * value, which is null on a new instance. Read errors are printed and not rethrown.
 */
package com.zentatec.forevermapng.util.jsonparsing;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.model.Address;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class parses json data got from server to Favorites. The data can also be converted from Favorites to Jsonobject.
 */
public class FavoritesSyncParsingData {

    /**
     * Filled only by a "listBookmarks" response, and keyed by each bookmark's Mercator x/y.
     */
    private Map<Position, RecentFavoriteItem> favorites;
    /**
     * Filled only by a "createBookmark" or "updateBookmark" response.
     */
    private RecentFavoriteItem favorite;
    /**
     * Set from any "status" member, so a later status member replaces an earlier one.
     */
    private ServerStatusResponse responseStatus;

    /**
     * Member names used both for reading server data and for writing in toCSPString, so a change
     * affects both directions.
     */
    private static final String BOOKMARKS = "bookmarks";
    private static final String BOOKMARK = "bookmark";
    private static final String NAME = "name";
    private static final String STATUS = "status";
    private static final String UPDATE_TIMESTAMP = "updateTimestamp";
    private static final String PLACE = "place";
    private static final String POINT = "point";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lon";
    private static final String ADDRESS = "address";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String COUNTRY = "country";
    private static final String STATE = "state";
    private static final String CITY = "city";
    private static final String POSTAL_CODE = "postalCode";
    private static final String STREET = "street";
    private static final String NUMBER = "number";
    private static final String ID = "id";

    /**
     * Parses the data got from server: the status and, depending on the response type, a single favorite or a map
     * with favorites.
     *
     * @param is           the InputStream containing the data
     * @param responseType the response type represented by a String
     */
    public void parseResponseData(InputStream is, String responseType) {
        try {
            // Lenient mode lets the reader accept some input that is not strict JSON.
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.setLenient(true);
            reader.beginObject();
            String name = reader.nextName();
            // The status is expected first. If the first member is not "status", it is skipped
            // and the status is taken where it follows.
            if (name.equals(STATUS)) {
                responseStatus = ServerStatusResponse.parseServerStatusResponse(reader);
            } else {
                reader.skipValue();
            }
            // For create and update responses, the members after the status are read for the
            // single bookmark; any other member is skipped.
            if (responseType == "createBookmark" || responseType == "updateBookmark") {
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals(BOOKMARK)) {
                        favorite = parseBookmark(reader);
                    } else if (name.equals(STATUS)) {
                        responseStatus = ServerStatusResponse.parseServerStatusResponse(reader);
                    } else {
                        reader.skipValue();
                    }
                }
            } else if (responseType == "listBookmarks") {
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals(BOOKMARKS)) {
                        favorites = parseBookmarkList(reader);
                    } else if (name.equals(STATUS)) {
                        responseStatus = ServerStatusResponse.parseServerStatusResponse(reader);
                    } else {
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();
            // Closes the caller's stream once parsing succeeds, so the caller must not read from
            // it again.
            is.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the list of bookmarks received from server into a {@link Map} keyed by position.
     *
     * @throws IOException if the data can't be read
     */
    private Map<Position, RecentFavoriteItem> parseBookmarkList(JsonReader reader) throws IOException {
        RecentFavoriteItem parsedFavorite;
        // A new local map is built on each call and returned. The caller assigns it to the field.
        Map<Position, RecentFavoriteItem> favorites = new HashMap<Position, RecentFavoriteItem>();
        reader.beginArray();
        while (reader.hasNext()) {
            parsedFavorite = parseBookmark(reader);
            // Every bookmark loaded from the server gets change type 0.
            parsedFavorite.setChangeType(0);
            // The key relies on parseBookmark having computed Mercator coordinates from the point.
            // If two bookmarks have equal positions, HashMap.put keeps the later one.
            favorites.put(new Position(parsedFavorite.getPlace().getMercatorX(), parsedFavorite.getPlace().getMercatorY()), parsedFavorite);
        }
        reader.endArray();
        return favorites;
    }

    /**
     * Parses a single {@link RecentFavoriteItem} from server data.
     *
     * @param reader The {@link JsonReader} reading the data.
     * @return The {@link RecentFavoriteItem}
     */
    private RecentFavoriteItem parseBookmark(JsonReader reader) throws IOException {
        Place place;
        reader.beginObject();
        // Each bookmark becomes a POI place wrapped in a RecentFavoriteItem. The place is filled
        // as members arrive, in any order.
        place = new Place();
        place.setIsPoi(true);
        RecentFavoriteItem parsedFav = RecentFavoriteItem.getFromPOI(place, true);
        String propName;
        while (reader.hasNext()) {
            propName = reader.nextName();
            if (propName.equals(ID)) {
                // The server id is read as an int.
                parsedFav.setServerId(reader.nextInt());
            } else if (propName.equals(NAME)) {
                place.setName(reader.nextString());
            } else if (propName.equals(UPDATE_TIMESTAMP)) {
                // The timestamp is passed on as the raw string, without parsing.
                String xsdDateTime = reader.nextString();
                parsedFav.setTimestamp(xsdDateTime);
            } else if (propName.equals(PLACE)) {
                // Inside "place", only "point" and "address" are read. Any other member is
                // skipped, so the reader stays aligned with the nesting.
                reader.beginObject();
                while (reader.hasNext()) {
                    propName = reader.nextName();
                    if (propName.equals(POINT)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            propName = reader.nextName();
                            if (propName.equals(LATITUDE)) {
                                place.setLatitude(reader.nextDouble());
                            } else if (propName.equals(LONGITUDE)) {
                                place.setLongitude(reader.nextDouble());
                            } else {
                                reader.skipValue();
                            }
                        }
                        // Runs after all point members are consumed, so it sees both lat and lon
                        // whatever their order. A missing coordinate keeps the Place's default
                        // value.
                        place.addMercatorCoordinates((ForeverMapApplication) BaseActivity.currentActivity.getApplication());
                        reader.endObject();
                    } else if (propName.equals(ADDRESS)) {
                        reader.beginObject();
                        // The address is attached before it is filled. Members the server leaves
                        // out keep the Address defaults.
                        Address address = new Address();
                        place.setAddress(address);
                        while (reader.hasNext()) {
                            propName = reader.nextName();
                            if (propName.equals(COUNTRY_CODE)) {
                                address.setCountryCode(reader.nextString());
                            } else if (propName.equals(COUNTRY)) {
                                address.setCountry(reader.nextString());
                            } else if (propName.equals(STATE)) {
                                address.setState(reader.nextString());
                            } else if (propName.equals(CITY)) {
                                address.setCity(reader.nextString());
                            } else if (propName.equals(POSTAL_CODE)) {
                                address.setPostalCode(reader.nextString());
                            } else if (propName.equals(STREET)) {
                                address.setStreet(reader.nextString());
                            } else if (propName.equals(NUMBER)) {
                                address.setNumber(reader.nextString());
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
                // Unknown bookmark members, including nested objects, are skipped whole.
                reader.skipValue();
            }
        }
        reader.endObject();
        return parsedFav;
    }

    /**
     * Converts a {@link Place} to a bookmark JSON String.
     *
     * @param p The {@link Place} to be converted.
     */
    public static String toCSPString(Place p) {
        // Builds a compact bookmark string with a name, a point that is always present, and an
        // address only when some field has text. No id or timestamp is written. For example, an
        // address with only city "Rome" gives
        // {"name":…,"place":{"point":{"lat":…,"lon":…},"address":{"city":"Rome"}}}.
        JsonObject bookmark = new JsonObject();
        bookmark.addProperty(NAME, p.getDisplayedName());
        JsonObject place = new JsonObject();
        JsonObject point = new JsonObject();
        point.addProperty(LATITUDE, p.getLatitude());
        point.addProperty(LONGITUDE, p.getLongitude());
        place.add(POINT, point);
        // A null or empty address field is left out, and so is the whole address object when
        // nothing remains.
        if (p.getAddress() != null) {
            JsonObject address = new JsonObject();
            boolean hasAddress = false;
            if (p.getAddress().getCity() != null && !p.getAddress().getCity().equals("")) {
                address.add(CITY, new JsonPrimitive(p.getAddress().getCity()));
                hasAddress = true;
            }
            if (p.getAddress().getCountryCode() != null && !p.getAddress().getCountryCode().equals("")) {
                address.add(COUNTRY_CODE, new JsonPrimitive(p.getAddress().getCountryCode()));
                hasAddress = true;
            }
            if (p.getAddress().getCountry() != null && !p.getAddress().getCountry().equals("")) {
                address.add(COUNTRY, new JsonPrimitive(p.getAddress().getCountry()));
                hasAddress = true;
            }
            if (p.getAddress().getState() != null && !p.getAddress().getState().equals("")) {
                address.add(STATE, new JsonPrimitive(p.getAddress().getState()));
                hasAddress = true;
            }
            if (p.getAddress().getPostalCode() != null && !p.getAddress().getPostalCode().equals("")) {
                address.add(POSTAL_CODE, new JsonPrimitive(p.getAddress().getPostalCode()));
                hasAddress = true;
            }
            if (p.getAddress().getStreet() != null && !p.getAddress().getStreet().equals("")) {
                address.add(STREET, new JsonPrimitive(p.getAddress().getStreet()));
                hasAddress = true;
            }
            if (p.getAddress().getNumber() != null && !p.getAddress().getNumber().equals("")) {
                address.add(NUMBER, new JsonPrimitive(p.getAddress().getNumber()));
                hasAddress = true;
            }

            // Keeps an empty address object out of the output.
            if (hasAddress) {
                place.add(ADDRESS, address);
            }
        }
        bookmark.add(PLACE, place);
        return bookmark.toString();
    }

    /**
     * Null until a parse has read a status member.
     */
    public ServerStatusResponse getResponseStatus() {
        return responseStatus;
    }

    /**
     * Null unless a list response was parsed.
     */
    public Map<Position, RecentFavoriteItem> getFavorites() {
        return favorites;
    }

    /**
     * Null unless a create or update response was parsed.
     */
    public RecentFavoriteItem getFavorite() {
        return favorite;
    }
}
