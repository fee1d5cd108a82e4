package com.zentatec.forevermapng.http.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.audio.AdvicePlayer;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.utils.NativeUnzip;

/**
 * Installs the downloaded packages: unzips a map into the maps folder and marks it installed (state 3), a
 * voice language's sound files into its folder and marks them up to date (state 0).
 */
public class ResourcesInstallThread extends Thread {

    private final List<DownloadResource> resources = new ArrayList<DownloadResource>();

    private final List<File> packages = new ArrayList<File>();

    private volatile boolean stopped;

    /** Bytes unzipped so far and the time the unzip of the current package has taken (ms). */
    public volatile long installedBytes, installTime;

    /** Queues a downloaded package; called under the DownloadActivity.selectedResources lock. */
    void addResource(DownloadResource resource, File zip) {
        resources.add(resource);
        packages.add(zip);
    }

    public void forceToStop() {
        stopped = true;
    }

    /** The unzip progress (NativeUnzip). */
    public void notifyInstallProgress(long installedBytes, long installTime) {
        this.installedBytes = installedBytes;
        this.installTime = installTime;
    }

    @Override
    public void run() {
        Context context = BaseActivity.currentActivity.getApplicationContext();
        ForeverMapApplication application = (ForeverMapApplication) context;
        MapDAO mapDao = application.getMapDAO();
        String mapsFolder = ForeverMapUtils.getFirstMapsFolderPath(context);
        NativeUnzip unzip = new NativeUnzip();
        while (true) {
            DownloadResource resource;
            File zip;
            synchronized (DownloadActivity.selectedResources) {
                if (stopped || resources.isEmpty()) {
                    if (DownloadActivity.installThread == this) {
                        DownloadActivity.installThread = null;
                    }
                    return;
                }
                resource = resources.remove(0);
                zip = packages.remove(0);
            }
            boolean soundFiles = resource.getResourceType() == 1;
            String folder = soundFiles ? AdvicePlayer.getSoundFilesFolder(context, resource.getCode()) : mapsFolder;
            new File(folder).mkdirs();
            unzip.unzipFile(zip, folder, true);
            zip.delete();
            if (stopped) {
                continue;
            }
            if (soundFiles) {
                application.getSoundFilesGroupDAO().updateState(resource.getCode(), 0);
            } else {
                resource.setState((byte) 3);
                resource.setDownloadPath(mapsFolder);
                mapDao.updateMapState(resource);
                mapDao.updateMapDownloadPath(resource.getCode(), mapsFolder);
            }
        }
    }
}
