/*
 * Loads the list of sound-file languages, either from the bundled raw resource or over HTTP, and
 * parses it with SAX into SoundFilesGroup entries that go into the SoundFilesGroupDAO. parse runs
 * read on a new thread and raises the static flags when it returns. read opens the stream, feeds
 * it to this handler, calls update and then closes the resources. update compares the list version
 * with the stored "soundFilesVersion", keeps the stored states, and queues a download for
 * installed languages whose version has risen. The flags are public and static, so every instance
 * writes the same ones.
 */
package com.zentatec.forevermapng.util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.audio.AdvicePlayer;
import com.zentatec.forevermapng.config.Config;
import com.zentatec.forevermapng.database.SoundFilesGroupDAO;
import com.zentatec.forevermapng.database.SoundFilesGroupDAO.SoundFilesGroup;
import com.zentatec.forevermapng.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;

/**
 * Reads the sound-files list (from the content server, or the copy shipped in res/raw) into the
 * sound-files store. A list newer than "soundFilesVersion" replaces the stored languages; an
 * installed language whose list version is newer is queued for download.
 * <pre>&lt;soundFiles version="1.1"&gt;&lt;language code="en" name="English" version="1.1" file="en.zip" size="1234"/&gt;...</pre>
 */
public class SoundDataParser extends DefaultHandler {

    private static final String TAG = "SoundDataParser";

    /**
     * Set false by parse before the thread starts and true after read returns, whether the reading
     * succeeded or not.
     */
    public static volatile boolean parseWasFinished;

    public static volatile boolean allOperationsAreFinished;

    /**
     * Set by update: true when the list's version is newer than the stored "soundFilesVersion".
     */
    public static volatile boolean mustUpdateExistingSoundFilesData;

    /**
     * Set true when update queues a download; nothing in this class sets it back to false.
     */
    public static volatile boolean atLeastOneQueuedSoundFileWasUpdated;

    private final boolean fromShippedCopy;

    /**
     * volatile so that closeResources, which is public and can be called from another thread, sees
     * the connection and stream opened by the reading thread.
     */
    private volatile HttpURLConnection connection;

    private volatile InputStream input;

    /**
     * Stays "0.0" if no soundFiles element is read. isNewer then rates it newer than no stored
     * version made of non-negative numbers.
     */
    private String listVersion = "0.0";

    /**
     * One entry per language element, in document order; update saves each one.
     */
    private final List<SoundFilesGroup> groups = new ArrayList<SoundFilesGroup>();

    /** @param fromShippedCopy true: the copy in res/raw, false: the content server's list */
    public SoundDataParser(boolean fromShippedCopy) {
        this.fromShippedCopy = fromShippedCopy;
    }

    /** Reads the list on a new thread; parseWasFinished and allOperationsAreFinished tell the end. */
    public void parse() {
        // Reset before the thread starts, so a caller polling right after parse never sees the
        // flags left by an earlier run.
        parseWasFinished = false;
        allOperationsAreFinished = false;
        // Read on the calling thread, so BaseActivity.currentActivity must be set when parse is
        // called.
        final ForeverMapApplication app = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(app, app.getSoundFilesGroupDAO());
                parseWasFinished = true;
                allOperationsAreFinished = true;
            }
        }).start();
    }

    /** Reads the list and updates the store, on the calling thread. */
    public void read(ForeverMapApplication app, SoundFilesGroupDAO store) {
        try {
            if (fromShippedCopy) {
                input = app.getResources().openRawResource(R.raw.sound_files_android);
            } else {
                connection = (HttpURLConnection) new URL(Config.SOUND_FILES_XML_URL).openConnection();
                // Ten-second connect and read timeouts limit how long a stalled server can hold
                // the reading thread; a timeout lands in the catch below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                input = connection.getInputStream();
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The parser must be namespace aware so that startElement receives a filled-in
            // localName, which is what it matches on; without this, localName can be empty and no
            // element would match.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(input, this);
            // update runs only after the whole list has parsed, so any parse error skips it and
            // leaves the store unchanged.
            update(app, store);
        } catch (Exception e) {
            Logging.writeLog(TAG, "The sound-files list could not be read: " + e, 2);
        } finally {
            closeResources();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("soundFiles".equals(localName)) {
            // A soundFiles element without a version attribute sets this to null.
            listVersion = attributes.getValue("version");
        } else if ("language".equals(localName)) {
            SoundFilesGroup group = new SoundFilesGroup();
            group.code = attributes.getValue("code");
            group.name = attributes.getValue("name");
            group.version = attributes.getValue("version");
            group.file = attributes.getValue("file");
            // A missing or non-numeric size throws here, which aborts the whole parse and so
            // leaves the store unchanged.
            group.size = Long.parseLong(attributes.getValue("size"));
            groups.add(group);
        }
    }

    private void update(ForeverMapApplication app, SoundFilesGroupDAO store) {
        ApplicationPreferences preferences = app.getApplicationPreferences();
        // Example: a list at "1.2" against a stored "1.1" gives true, and then the stored version
        // is replaced at the end.
        mustUpdateExistingSoundFilesData = isNewer(listVersion, preferences.getStringPreference("soundFilesVersion"));
        // A server list that is not newer changes nothing. The shipped copy is always written into
        // the store, whatever its version.
        if (!mustUpdateExistingSoundFilesData && !fromShippedCopy) {
            return;
        }
        for (SoundFilesGroup group : groups) {
            SoundFilesGroup stored = store.getSoundFilesGroup(group.code);
            if (stored != null) {
                // The stored state carries over, so rewriting a row keeps the state the language
                // already had.
                group.state = stored.state;
                // A download is queued only for a server list, only when this language's version
                // rose, and only when its sound folder exists on disk.
                if (!fromShippedCopy && isNewer(group.version, stored.version)
                        && new File(AdvicePlayer.getSoundFilesFolder(app, group.code)).isDirectory()) {
                    // The group is saved with state 1, the same state given to the queued
                    // resource.
                    group.state = 1;
                    queueDownload(group);
                    atLeastOneQueuedSoundFileWasUpdated = true;
                }
            }
            // Every parsed language is saved; a language not yet stored keeps whatever state a new
            // SoundFilesGroup starts with.
            store.saveSoundFilesGroup(group);
        }
        // The version is stored only when the list was newer, so reading an equal or older shipped
        // copy never lowers it.
        if (mustUpdateExistingSoundFilesData) {
            preferences.setPreference("soundFilesVersion", listVersion);
            preferences.savePreferences();
        }
    }

    /** Queues a language's sound files (extra data, resource type 1) for the download thread. */
    private static void queueDownload(SoundFilesGroup group) {
        DownloadResource resource = new DownloadResource((byte) 1);
        resource.setCode(group.code);
        resource.setLanguageName(group.name);
        resource.setZipPath(group.file);
        resource.setSize(group.size);
        resource.setState((byte) 1);
        // Holding the lock on selectedResources across both the add and the thread check stops two
        // calls here from each starting a download thread.
        synchronized (DownloadActivity.selectedResources) {
            DownloadActivity.selectedResources.add(resource);
            if (DownloadActivity.downloadThread == null) {
                ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                DownloadActivity.downloadThread = new ResourcesDownloadThread();
                DownloadActivity.downloadThread.start();
            }
        }
    }

    /** Dotted versions compared part by part: "1.10" is newer than "1.9". */
    static boolean isNewer(String version, String than) {
        // Example: "1.10" against "1.9" splits into [1,10] and [1,9]; the first parts are equal,
        // then 10 > 9 gives true. Missing parts count as 0, so "1" and "1.0" are equal, and a
        // non-numeric part throws NumberFormatException.
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    /** Breaks off the request and closes the list. */
    public void closeResources() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            Logging.writeLog(TAG, "Closing the list failed: " + e, 2);
        }
        // For the shipped copy no connection is opened, so only the stream is closed.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
