package com.zentatec.forevermapng.http.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.config.Config;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;

/**
 * Downloads the queued resources (DownloadActivity.selectedResources: map packages, type 0, and voice
 * languages' sound files, type 1) one by one from the content server into the temporary folder and
 * hands each package to the install thread. A map's state goes 1 (queued), 2 (downloading), 3 (installed).
 */
public class ResourcesDownloadThread extends Thread {

    private static final String TAG = "ResourcesDownloadThread";

    /** The version of the maps catalogue the packages belong to. */
    public static byte mapsVersion;

    /** When the last connection to the server was started. */
    public static long lastInternetConnectionStartTime;

    /** Set when the application goes offline: the thread stops before the next resource. */
    public static volatile boolean isPaused;

    private volatile boolean stopped;

    private volatile HttpURLConnection connection;

    public ResourcesDownloadThread() {
        isPaused = false;
    }

    /** Stops the thread: the running download is broken off and the queue is left as it is. */
    public void forceToStop() {
        stopped = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public void run() {
        Context context = BaseActivity.currentActivity.getApplicationContext();
        MapDAO mapDao = ((ForeverMapApplication) context).getMapDAO();
        while (true) {
            DownloadResource resource;
            synchronized (DownloadActivity.selectedResources) {
                if (stopped || isPaused || DownloadActivity.selectedResources.isEmpty()) {
                    if (DownloadActivity.downloadThread == this) {
                        DownloadActivity.downloadThread = null;
                    }
                    return;
                }
                resource = DownloadActivity.selectedResources.get(0);
            }
            resource.setState((byte) 2);
            store(mapDao, resource);
            File zip = download(resource, context);
            synchronized (DownloadActivity.selectedResources) {
                if (stopped) {
                    continue;
                }
                DownloadActivity.selectedResources.remove(resource);
                if (zip == null) {
                    resource.setState((byte) 1);
                    store(mapDao, resource);
                    continue;
                }
                store(mapDao, resource);
                if (DownloadActivity.installThread == null) {
                    DownloadActivity.installThread = new ResourcesInstallThread();
                    DownloadActivity.installThread.start();
                }
                DownloadActivity.installThread.addResource(resource, zip);
            }
        }
    }

    /** Writes a map's state and downloaded bytes to the maps DB. */
    private static void store(MapDAO mapDao, DownloadResource resource) {
        if (resource.getResourceType() == 0) {
            mapDao.updateMapState(resource);
        }
    }

    /** Downloads the resource's package; answers the file, or null when the download failed. */
    private File download(DownloadResource resource, Context context) {
        File folder = new File(ForeverMapUtils.getTemporaryPathForDownloadingResource(context));
        folder.mkdirs();
        File zip = new File(folder, resource.getZipPath());
        HttpURLConnection connection = null;
        try {
            lastInternetConnectionStartTime = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL((resource.getResourceType() == 1
                    ? Config.DOWNLOAD_SOUND_FILES_URL : Config.DOWNLOAD_MAP_URL) + resource.getZipPath()).openConnection();
            this.connection = connection;
            if (stopped) {
                throw new IOException("stopped");
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    resource.setNoDownloadedBytes(bytes);
                }
            }
            return zip;
        } catch (IOException e) {
            Logging.writeLog(TAG, "The download of " + resource.getCode() + " failed: " + e.getMessage(), 2);
            zip.delete();
            return null;
        } finally {
            this.connection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
