package com.zentatec.forevermapng.util;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.application.PreferenceTypes;
import com.zentatec.forevermapng.config.Config;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.model.SameXMLVersionException;
import com.zentatec.forevermapng.model.UpdateException;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;
import com.zentatec.forevermapng.ui.activity.SplashActivity;
import com.zentatec.forevermapng.ui.activity.UpdateActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the map XML.
 */
public class MapDataParser {

    /**
     * Log tag constant.
     */
    private static final String TAG = "MapDataParser";

    /**
     * The input stream from where the XML must be parsed. Can be taken from file or from network.
     */
    private InputStream responseStream;

    /**
     * The list of maps from XML.
     */
    private List<DownloadResource> maps;

    /**
     * The codes from XML.
     */
    private Map<String, String> codes;

    /**
     * If update has already started when this flag is set to true the operations with maps from database will not be
     * performed.
     */
    public static boolean startedDatabaseOperations;

    /**
     * True if xml version of the <html>maps.xml</html> file was detected.
     */
    public static boolean xmlVersionDetected;

    /**
     * True if an update must be performed.
     */
    public static boolean mustPerformUpdate;

    /**
     * True if the whole XML parsing was made successfully.
     */
    public static volatile boolean parseWasFinished = false;

    /**
     * True if a map update was made, false otherwise.
     */
    public static volatile boolean mapUpdateWasMade = false;

    /**
     * True if the parsing must be done from application, false otherwise.
     */
    public static boolean beginParseFromApplication;

    /**
     * True if the parse has failed and should be continued from application, false otherwise.
     */
    private volatile boolean parseFromApplication = false;

    /**
     * True if the parse must be forced from application, false otherwise.
     */
    private boolean mustParseFromApplication;

    /**
     * The connection to the XML resource.
     */
    private HttpURLConnection urlConnection;

    /**
     * The url to the XML resource.
     */
    private URL url;

    /**
     * Byte that holds the version of the parsed XML.
     */
    private byte mapsVersion;

    /**
     * True while the parser is inside a textures element, whose content is ignored.
     */
    private boolean insideAnIgnoredTag;

    /**
     * While parsing the XML this is used to memorize the code of the last found map element. This is used when the
     * current XML element's name is not a known tag and it has not been detected as a necessary information. In this
     * case the code case will be set only when this is equal to parsing map's code.
     */
    private String lastMapElement;

    /**
     * While parsing the XML this is used to ensure that the current element belongs to a map element. This is used when
     * the current XML element's name is not a known tag and it has not been detected as a necessary information. In
     * this case the code case will be set only when this is equal to true.
     */
    private boolean insideAMapElement;

    /**
     * A copy of the parsed XML, rebuilt from the parser events.
     */
    private StringBuilder newXmlData;

    /**
     * Constructor
     *
     * @param mustParseFromApplication true if it must be parsed from application, false otherwise
     */
    public MapDataParser(boolean mustParseFromApplication) {
        this.mustParseFromApplication = mustParseFromApplication;
        parseWasFinished = false;
        if (mustParseFromApplication) {
            beginParseFromApplication = true;
        } else {
            beginParseFromApplication = false;
            startedDatabaseOperations = false;
        }
    }

    /**
     * Starts the parsing
     */
    public void parse() {
        try {
            // get a factory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // get a new instance of parser
            SAXParser sp = spf.newSAXParser();
            // parse the file and also register this class for call backs
            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the reader does not support switching these features
            }
            MapDataHandler handler = new MapDataHandler();
            xr.setContentHandler(handler);

            if (!parseFromApplication && !mustParseFromApplication) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                    url = new URL(Config.server("http://cache.mapdata.example/ngxmaps/v8_1/Maps.xml"));
                } else {
                    urlConnection = (HttpURLConnection) new URL(Config.server("http://cache.mapdata.example/ngxmaps/v8_1/Maps.xml"))
                            .openConnection();
                }
                // get response
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                    responseStream = url.openStream();
                } else {
                    if (urlConnection == null) {
                        throw new IOException();
                    }
                    responseStream = urlConnection.getInputStream();
                }
                Logging.writeLog(TAG, "The XML was successfully read from server and will be parsed.", 3);
                //parse XML from stream
                xr.parse(new InputSource(responseStream));
            } else {
                boolean parseHasBegun = false;
                if (ForeverMapUtils.getMapsXmlPath(BaseActivity.currentActivity.getApplicationContext()) != null) {
                    File mapsXmlFile = new File(ForeverMapUtils.getMapsXmlPath(BaseActivity.currentActivity
                            .getApplicationContext()));
                    if (mapsXmlFile.exists()) {
                        parseHasBegun = true;
                        Logging.writeLog(TAG, "The XML is taken from application folder.", 3);
                        responseStream = new FileInputStream(mapsXmlFile);
                        xr.parse(new InputSource(responseStream));
                    }
                }
                if (!parseHasBegun) {
                    Logging.writeLog(TAG, "The XML is taken from application resources.", 3);
                    responseStream = BaseActivity.currentActivity.getResources().openRawResource(R.raw
                            .maps_android);
                    xr.parse(new InputSource(responseStream));
                }
            }
        } catch (SameXMLVersionException e) {
            Logging.writeLog(TAG, "The map xml hasn't changed from the last run", 3);
            parseWasFinished = true;
            closeResources();
        } catch (UpdateException e) {
            Logging.writeLog(TAG, "An update must be performed, so display the update screen", 3);
            parseWasFinished = true;
            closeResources();
        } catch (SAXException | ParserConfigurationException | Resources.NotFoundException | IOException e) {
            goFurther();
        }
    }

    /**
     * Method invoked when an exception occurred when the XML was read from network.
     */
    private void goFurther() {
        if (!parseFromApplication) {
            Logging.writeLog(TAG, "An exception was thrown when requesting the XML. Try the XML from application",
                    3);
            parseFromApplication = true;
            closeResources();
            parse();
        } else {
            Logging.writeLog(TAG, "An exception was thrown when reading the XML from application too", 3);
            parseWasFinished = true;
            closeResources();
        }
    }

    /**
     * Returns the maps from XML.
     *
     * @return The maps from the parsed xml.
     */
    public List<DownloadResource> getMaps() {
        return maps;
    }

    /**
     * Returns the codes from XML.
     *
     * @return The codes from the xml.
     */
    public Map<String, String> getCodes() {
        return codes;
    }

    /**
     * Closes the stream being parsed and the network connection, if any.
     */
    public void closeResources() {
        try {
            if (responseStream != null) {
                responseStream.close();
            }
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO && urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Class that handles the XML events.
     */
    private class MapDataHandler extends DefaultHandler {

        /**
         * The current map being analyzed.
         */
        private DownloadResource currentMap;

        /**
         * Stack that manages the map codes.
         */
        private Stack<String> mapCodes;

        /**
         * The current text that is being appended.
         */
        private StringBuilder currentText = new StringBuilder();

        /**
         * Packages' tag.
         */
        private static final String PACKAGES_TAG = "packages";

        /**
         * World tag.
         */
        private static final String WORLD_TAG = "world";

        /**
         * Name associated with a package.
         */
        private static final String NAME_TAG = "name";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_DA_TAG = "da";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_DE_TAG = "de";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_EN_TAG = "en";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_ES_TAG = "es";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_FR_TAG = "fr";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_HU_TAG = "hu";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_IT_TAG = "it";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_NL_TAG = "nl";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_PT_TAG = "pt";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_RO_TAG = "ro";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_RU_TAG = "ru";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_SV_TAG = "sv";

        /**
         * Known map language.
         */
        private static final String LANGUAGE_TR_TAG = "tr";

        /**
         * The map type tag.
         */
        private static final String TYPE_TAG = "type";

        /**
         * The file path tag.
         */
        private static final String FILE_TAG = "file";

        /**
         * The zip path tag.
         */
        private static final String NB_ZIP_TAG = "nbzip";

        /**
         * The total zip size tag.
         */
        private static final String TOTAL_SIZE_TAG = "size";

        /**
         * The map version tag.
         */
        private static final String MAP_VERSION_TAG = "version";

        /**
         * The XML version tag.
         */
        private static final String XML_VERSION_TAG = "xmlVersion";

        /**
         * The maps tag.
         */
        private static final String MAPS_TAG = "maps";

        /**
         * The unzip zip size tag.
         */
        private static final String UNZIP_SIZE_TAG = "unzipsize";

        /**
         * The textures tag. Its file and size information is ignored.
         */
        private static final String TEXTURES_TAG = "textures";

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            currentText.setLength(0);
            newXmlData.append("<").append(localName).append(">");
            if (localName.equals(PACKAGES_TAG)) {
                maps = new ArrayList<DownloadResource>();
            } else if (localName.equals(WORLD_TAG)) {
                codes = new HashMap<String, String>();
                mapCodes = new Stack<String>();
            }  else if (localName.equals(TEXTURES_TAG)) {
                insideAnIgnoredTag = true;
            } else if (!(localName.equals(MAPS_TAG) || localName.equals(XML_VERSION_TAG)
                    || localName.equals(MAP_VERSION_TAG) || localName.equals(NAME_TAG)
                    || localName.equals(LANGUAGE_DA_TAG) || localName.equals(LANGUAGE_DE_TAG)
                    || localName.equals(LANGUAGE_EN_TAG) || localName.equals(LANGUAGE_ES_TAG)
                    || localName.equals(LANGUAGE_FR_TAG) || localName.equals(LANGUAGE_HU_TAG)
                    || localName.equals(LANGUAGE_IT_TAG) || localName.equals(LANGUAGE_NL_TAG)
                    || localName.equals(LANGUAGE_PT_TAG) || localName.equals(LANGUAGE_RO_TAG)
                    || localName.equals(LANGUAGE_RU_TAG) || localName.equals(LANGUAGE_SV_TAG)
                    || localName.equals(LANGUAGE_TR_TAG) || localName.equals(TYPE_TAG) || localName.equals(FILE_TAG)
                    || localName.equals(TOTAL_SIZE_TAG) || localName.equals(UNZIP_SIZE_TAG) || localName
                    .equals(NB_ZIP_TAG))) {
                if (codes == null) {
                    if (!insideAMapElement) {
                        insideAMapElement = true;
                        lastMapElement = localName;
                        currentMap = new DownloadResource((byte) 0);
                        currentMap.setCode(localName);
                    }
                } else {
                    mapCodes.push(localName);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException,
                SameXMLVersionException {
            super.endElement(uri, localName, qName);
            newXmlData.append("</").append(localName).append(">");
            if (localName.equals(LANGUAGE_DA_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_DA_TAG);
            } else if (localName.equals(LANGUAGE_DE_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_DE_TAG);
            } else if (localName.equals(LANGUAGE_EN_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_EN_TAG);
            } else if (localName.equals(LANGUAGE_ES_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_ES_TAG);
            } else if (localName.equals(LANGUAGE_FR_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_FR_TAG);
            } else if (localName.equals(LANGUAGE_HU_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_HU_TAG);
            } else if (localName.equals(LANGUAGE_IT_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_IT_TAG);
            } else if (localName.equals(LANGUAGE_NL_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_NL_TAG);
            } else if (localName.equals(LANGUAGE_PT_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_PT_TAG);
            } else if (localName.equals(LANGUAGE_RO_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_RO_TAG);
            } else if (localName.equals(LANGUAGE_RU_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_RU_TAG);
            } else if (localName.equals(LANGUAGE_SV_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_SV_TAG);
            } else if (localName.equals(LANGUAGE_TR_TAG)) {
                currentMap.setName(currentText.toString(), LANGUAGE_TR_TAG);
            } else if (localName.equals(MAP_VERSION_TAG)) {
                try {
                    byte oldVersion = (byte) ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
                            .getApplicationPreferences().getIntPreference("mapVersion");
                    mapsVersion = Byte.parseByte(currentText.toString());
                    if (oldVersion == mapsVersion) {
                        xmlVersionDetected = true;
                        throw new SameXMLVersionException();
                    } else {
                        if (oldVersion != PreferenceTypes.DEF_MAP_VERSION) {
                            if (BaseActivity.currentActivity instanceof SplashActivity) {
                                Logging.writeLog(TAG, "An update must be performed", 0);
                                mustPerformUpdate = true;
                                xmlVersionDetected = true;
                                throw new UpdateException();
                            }
                        } else {
                            xmlVersionDetected = true;
                        }
                    }
                } catch (NumberFormatException e) {
                    mapsVersion = 0;
                }
            } else if (localName.equals(TEXTURES_TAG)) {
                insideAnIgnoredTag = false;
            } else if (localName.equals(FILE_TAG)) {
                if (!insideAnIgnoredTag) {
                    currentMap.setPath(currentText.toString());
                }
            } else if (localName.equals(NB_ZIP_TAG)) {
                currentMap.setZipPath(currentText.toString());
            } else if (localName.equals(TOTAL_SIZE_TAG)) {
                if (!insideAnIgnoredTag) {
                    long currentSize = 0;
                    try {
                        currentSize = Long.parseLong(currentText.toString());
                    } catch (NumberFormatException e) {
                    }
                    currentMap.setSize(currentSize);
                }
            } else if (localName.equals(UNZIP_SIZE_TAG)) {
                if (!insideAnIgnoredTag) {
                    long currentSize = 0;
                    try {
                        currentSize = Long.parseLong(currentText.toString());
                    } catch (NumberFormatException e) {
                    }
                    currentMap.setUnzippedSize(currentSize);
                }
            } else if (localName.equals(TYPE_TAG)) {
                currentMap.setType(currentText.toString());
            } else if (!(localName.equals(MAPS_TAG) || localName.equals(XML_VERSION_TAG)
                    || localName.equals(PACKAGES_TAG) || localName.equals(WORLD_TAG) || localName.equals(NAME_TAG))) {
                if (codes == null) {
                    if (localName.equals(lastMapElement)) {
                        insideAMapElement = false;
                        // the initial state depends on the build flavour and on the map type
                        if (!"google".equals("nook") && "purchasable".equals("purchasable")) {
                            currentMap.setState((byte) 5);
                        } else {
                            currentMap.setState((byte) 0);
                        }
                        currentMap.setDownloadOrder(-1);
                        if (maps != null) {
                            maps.add(currentMap);
                        }
                    }
                } else {
                    String lastCode = null;
                    String previousLastCode = null;
                    try {
                        // the current map
                        lastCode = mapCodes.pop();
                        // if there is a parent map, it will be put in the codes map as a value
                        previousLastCode = mapCodes.peek();
                        codes.put(lastCode, previousLastCode);
                    } catch (EmptyStackException e) {
                        // the map has no parent
                        if (previousLastCode == null) {
                            codes.put(lastCode, null);
                        }
                    }
                }
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            newXmlData = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            currentText.append(ch, start, length);
            newXmlData.append(TextUtils.htmlEncode(new String(ch, start, length)));
        }

        @Override
        public void endDocument() throws SAXException {
            closeResources();
            if (((BaseActivity.currentActivity instanceof SplashActivity) || (BaseActivity.currentActivity instanceof
                    UpdateActivity)) && ((mustParseFromApplication || (!beginParseFromApplication))) && (
                            !startedDatabaseOperations)) {
                startedDatabaseOperations = true;

                Logging.writeLog(TAG, "All data from database is cleared and new data is inserted", 0);

                MapDAO mapDao = ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getMapDAO();
                if (BaseActivity.currentActivity instanceof UpdateActivity) {

                    List<DownloadResource> oldMaps = mapDao.getAllPurchasedMaps(true, null);
                    if (oldMaps != null && oldMaps.size() > 0) {
                        for (DownloadResource map : oldMaps) {
                            for (DownloadResource currentMap : getMaps()) {
                                if (currentMap.getCode().equals(map.getCode())) {
                                    // an old state of 0 is kept
                                    if (map.getState() == 0) {
                                        currentMap.setState((byte) 0);
                                    } else {
                                        // any other old state becomes 1
                                        currentMap.setState((byte) 1);
                                    }
                                }
                            }
                        }
                    }

                    synchronized (ForeverMapUtils.class) {

                        String mapDownloadPath = ForeverMapUtils.getTemporaryPathForDownloadingResource
                                (BaseActivity.currentActivity.getApplicationContext());
                        if (mapDownloadPath != null) {
                            Logging.writeLog(TAG,
                                    "The temp folder is searched on the location that the user has selected",
                                    0);
                            File tempFile = new File(mapDownloadPath);
                            if (tempFile.exists()) {
                                Logging.writeLog(TAG, "The temp folder is cleared", 0);
                                FileUtils.deleteFile(tempFile);
                                tempFile.mkdir();
                            }
                        }
                    }

                    String mapsXmlPath = ForeverMapUtils.getMapsXmlPath(BaseActivity.currentActivity
                            .getApplicationContext());
                    if (mapsXmlPath != null) {
                        Logging.writeLog(TAG,
                                "The maps XML is searched on the location that the user has selected. This location " +
                                        "is " + mapsXmlPath, 0);
                        File xmlFile = new File(mapsXmlPath);
                        if (xmlFile.exists()) {
                            Logging.writeLog(TAG, "The maps XML is deleted", 0);
                            FileUtils.deleteFile(xmlFile);
                        }
                    }
                    File xmlFile = mapsXmlPath != null ? new File(mapsXmlPath) : null;
                    boolean fileCreated = false;
                    if (xmlFile != null && !xmlFile.exists()) {
                        try {
                            fileCreated = xmlFile.createNewFile();
                        } catch (IOException e) {
                        }
                    }
                    if (fileCreated) {
                        Logging.writeLog(TAG, "The maps XML exists !!!", 0);
                        FileWriter writer;
                        try {
                            writer = new FileWriter(xmlFile);
                            writer.append(newXmlData.toString());
                            writer.flush();
                            writer.close();
                        } catch (IOException e) {
                        }
                    } else {
                        Logging.writeLog(TAG, "The maps XML does not exist !!!", 0);
                    }
                    mapDao.deleteAllMaps();
                }
                mapDao.insertMaps(getMaps(), getCodes(), null, false);
                ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
                        .setPreference("mapVersion", mapsVersion);
                ((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences()
                        .savePreferences();
                ResourcesDownloadThread.mapsVersion = mapsVersion;
                if (BaseActivity.currentActivity instanceof DownloadActivity) {
                    BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ((DownloadActivity) BaseActivity.currentActivity).displayUserChangedPopUp();
                        }
                    });

                }
                if (BaseActivity.currentActivity instanceof UpdateActivity) {
                    mapUpdateWasMade = true;
                }
            }
            parseWasFinished = true;
            Logging.writeLog(TAG, "XML parsing was finished", 0);
        }
    }

}
