/*
 * Migrates data saved by an earlier install: parse() finds OldData.xml in the old data directory
 * of the current activity and streams it through a SAX handler. The handler's fields carry state
 * between callbacks: a shared text buffer, a name/value map of preferences, and a list of
 * RecentFavoriteItem objects, each with its own Place. When the document ends, the handler
 * converts the whitelisted preferences to typed values, saves them, and inserts every parsed item
 * through the recent/favorite DAO. The container elements "preferences" and "pois" must appear
 * before their entries, because that is where the map and the list are created.
 */
package com.zentatec.forevermapng.util;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.RecentFavoriteDAO;
import com.zentatec.forevermapng.model.Address;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser used for old application data migration
 */
public class OldApplicationDataParser {
    /**
     * The log tag for this class
     */
    private static final String TAG = "OldApplicationDataParser";
    /**
     * Tag used to identify preferences list
     */
    public static final String PREFERENCES_TAG = "preferences";
    /**
     * Tag used to identify a preference
     */
    public static final String PREFERENCE_TAG = "preference";
    /**
     * Tag used to identify preference name
     */
    public static final String PREFERENCE_NAME_TAG = "preferenceName";
    /**
     * Tag used to identify preference value name
     */
    public static final String PREFERENCE_VALUE_TAG = "preferenceValue";
    /**
     * Tag used to identify pois list
     */
    public static final String POIS_TAG = "pois";
    /**
     * Tag used to identify a poi
     */
    public static final String POI_TAG = "poi";
    /**
     * Tag used to identify the data tag
     */
    public static final String DATA_TAG = "data";
    /**
     * Gson used for old data parsing
     */
    private Gson gson;

    /**
     * Initializes the parser
     */
    public OldApplicationDataParser() {
        // The handler reuses this instance to turn the JSON text of each address element into an
        // Address.
        gson = new Gson();
    }

    /**
     * Parses the old application data from xml
     */
    public void parse() {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which is the only element
            // name the handler compares against.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the parser does not support these features
            }
            OldApplicationDataHandler handler = new OldApplicationDataHandler();
            xr.setContentHandler(handler);
            // With no current activity, nothing is read and nothing is migrated, and no message is
            // logged.
            if (null != BaseActivity.currentActivity) {
                String oldDataDir = ForeverMapUtils.getOldDataDirectoryPath(BaseActivity.currentActivity);
                if (oldDataDir != null) {
                    // define the file from external directory
                    File oldDataFile = new File(oldDataDir, "OldData.xml");
                    if (oldDataFile.exists()) {
                        Logging.writeLog(TAG, "The XML is taken from application folder.", 3);
                        // The stream is closed in the finally block even when parsing throws; the
                        // exception then reaches the catch clauses below.
                        FileInputStream oldDataStream = new FileInputStream(oldDataFile);
                        try {
                            // Parsing is synchronous, so the handler's endDocument runs inside
                            // this call and saves preferences and items before parse() returns.
                            xr.parse(new InputSource(oldDataStream));
                        } finally {
                            oldDataStream.close();
                        }
                    } else {
                        Logging.writeLog(TAG, "The XML file doesn't exist. so exit parsing.", 3);
                    }
                } else {
                    Logging.writeLog(TAG, "The XML file doesn't exist. so exit parsing.", 3);
                }
            }
        } catch (SAXException e1) {
            // Each failure is only printed and never rethrown, so callers cannot tell from parse()
            // whether the migration ran.
            e1.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (Resources.NotFoundException e3) {
            e3.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default handler for old data parsing
     */
    private class OldApplicationDataHandler extends DefaultHandler {
        // current preference name
        private String currentPreferenceName;
        // current preference value
        private String currentPreferenceValue;
        // hash map for old preferences
        private HashMap<String, String> oldPreferences;
        // current poi parsed
        private RecentFavoriteItem currentPoi;
        // current poi place parsed
        private Place currentPoiPlace;
        // the list of pois
        private List<RecentFavoriteItem> poisList;
        // used for accumulating the current text
        private StringBuilder currentText;

        /**
         * Default constructor, initializes the current text
         */
        public OldApplicationDataHandler() {
            // A single buffer is reused for every element; startElement clears it, so it never
            // holds more than one element's text.
            currentText = new StringBuilder();
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName,
                final Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // reset text buffer
            currentText.setLength(0);
            // Because the buffer was cleared at the latest start tag, a leaf's end tag sees only
            // that leaf's own text.
            if (localName.equals(PREFERENCES_TAG)) {
                // create new preferences hash map
                oldPreferences = new HashMap<String, String>();
            } else if (localName.equals(POIS_TAG)) {
                // create new pois list
                poisList = new ArrayList<RecentFavoriteItem>();
            } else if (localName.equals(POI_TAG)) {
                // create new poi
                currentPoi = new RecentFavoriteItem();
                // Each poi gets a fresh Place, and the child elements that follow write into
                // whichever Place is current.
                currentPoiPlace = new Place();
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Leaf elements are matched by name when they end. For example,
            // <zoomLevel>12</zoomLevel> leaves "12" in the buffer, which becomes 12 in the Place.
            if (localName.equals(PREFERENCE_NAME_TAG)) {
                // current preference name was parsed
                currentPreferenceName = currentText.toString();
            } else if (localName.equals(PREFERENCE_VALUE_TAG)) {
                // current preference value was parsed
                currentPreferenceValue = currentText.toString();
            } else if (localName.equals(PREFERENCE_TAG)) {
                // current preference was parsed
                oldPreferences.put(currentPreferenceName, currentPreferenceValue);
            } else if (localName.equals("name")) {
                currentPoiPlace.setName(currentText.toString());
            } else if (localName.equals("poi_type")) {
                // Numeric fields are parsed directly, so non-numeric text raises
                // NumberFormatException rather than being skipped.
                currentPoiPlace.setType(Integer.parseInt(currentText.toString()));
            } else if (localName.equals("mercatorX")) {
                currentPoiPlace.setMercatorX(Double.parseDouble(currentText.toString()));
            } else if (localName.equals("mercatorY")) {
                currentPoiPlace.setMercatorY(Double.parseDouble(currentText.toString()));
            } else if (localName.equals("zoomLevel")) {
                currentPoiPlace.setZoomLevel(Integer.parseInt(currentText.toString()));
            } else if (localName.equals("longitude")) {
                currentPoiPlace.setLongitude(Double.parseDouble(currentText.toString()));
            } else if (localName.equals("latitude")) {
                currentPoiPlace.setLatitude(Double.parseDouble(currentText.toString()));
            } else if (localName.equals("timestamp")) {
                currentPoi.setTimestamp(currentText.toString());
            } else if (localName.equals("address")) {
                // The address is stored as JSON text and rebuilt into an Address object.
                currentPoiPlace.setAddress(gson.fromJson(currentText.toString(), Address.class));
            } else if (localName.equals("isPoi")) {
                // Flags are stored as integers, and only exactly 1 counts as true; "0" or "2" both
                // give false.
                currentPoiPlace.setIsPoi(Integer.parseInt(currentText.toString()) == 1);
            } else if (localName.equals("hasChangedName")) {
                currentPoiPlace.setHasChangedName(Integer.parseInt(currentText.toString()) == 1);
            } else if (localName.equals("vicinity")) {
                // The literal text "null" is turned back into a Java null, so an absent vicinity
                // stays absent.
                currentPoiPlace.setVicinity(currentText.toString().equals("null") ? null : currentText.toString());
            } else if (localName.equals("serverId")) {
                currentPoi.setServerId(Integer.parseInt(currentText.toString()));
            } else if (localName.equals("isFavorite")) {
                currentPoi.setFavorite(Integer.parseInt(currentText.toString()) == 1);
            } else if (localName.equals("changeType")) {
                currentPoi.setChangeType(Integer.parseInt(currentText.toString()));
            } else if (localName.equals(POI_TAG)) {
                // current poi was parsed
                currentPoi.setPlace(currentPoiPlace);
                // The item is added only at its closing tag, after its Place is attached, so every
                // listed item has a Place. The list itself must already exist from the pois start
                // tag.
                poisList.add(currentPoi);
            }
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) throws SAXException {
            super.characters(ch, start, length);
            // A parser may deliver one element's text in several chunks, so appending instead of
            // assigning keeps the text whole.
            currentText.append(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
            Logging.writeLog(TAG, "XML parsing was finished", 0);
            // save all preferences that should be saved
            if (null != BaseActivity.currentActivity) {
                ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplication();
                ApplicationPreferences applicationPreferences = mapApp.getApplicationPreferences();
                // This assumes a "preferences" element was seen; otherwise the map was never
                // created.
                for (Map.Entry<String, String> currentEntry : oldPreferences.entrySet()) {
                    // Only keys in the whitelist are migrated; all other old preferences are
                    // dropped.
                    if (currentEntry.getKey() != null
                            && ForeverMapUtils.preferencesThatNeedToBeSaved.contains(currentEntry.getKey())) {
                        // The value's type is inferred in a fixed order: "null", then "true" or
                        // "false", then int, long, float, and finally plain string. For example,
                        // "42" becomes an int, "3000000000" is out of int range and becomes a
                        // long, "1.5" becomes a float, and "km" stays a string.
                        if (currentEntry.getValue().equals("null")) {
                            applicationPreferences.setPreference(currentEntry.getKey(), null);
                        } else if (currentEntry.getValue().equals("true")) {
                            applicationPreferences.setPreference(currentEntry.getKey(), true);
                        } else if (currentEntry.getValue().equals("false")) {
                            applicationPreferences.setPreference(currentEntry.getKey(), false);
                        } else {
                            try {
                                int value = Integer.parseInt(currentEntry.getValue());
                                applicationPreferences.setPreference(currentEntry.getKey(), value);
                            } catch (NumberFormatException e) {
                                try {
                                    long value = Long.parseLong(currentEntry.getValue());
                                    applicationPreferences.setPreference(currentEntry.getKey(), value);
                                } catch (NumberFormatException e1) {
                                    try {
                                        float value = Float.parseFloat(currentEntry.getValue());
                                        applicationPreferences.setPreference(currentEntry.getKey(), value);
                                    } catch (NumberFormatException e2) {
                                        applicationPreferences.setPreference(currentEntry.getKey(),
                                                currentEntry.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
                // Preferences are persisted once, after every setPreference call.
                applicationPreferences.savePreferences();

                RecentFavoriteDAO recentsFavoritesDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext())
                        .getRecentFavoriteDAO();
                // All parsed items are inserted in one call after the preferences are saved; this
                // requires that a "pois" element created the list.
                recentsFavoritesDao.insertAll(poisList);
            }
        }
    }
}
