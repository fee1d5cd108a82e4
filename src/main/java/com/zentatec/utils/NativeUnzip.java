package com.zentatec.utils;

import com.zentatec.forevermapng.ui.activity.DownloadActivity;

import java.io.File;

/**
 * this class is used for unzip and call methods that change installed bytes and
 * progress bar in the download manager class
 */
public class NativeUnzip {

    /**
     * counter to show the unzip progress and time
     */
    private long installedBytes = 0;
    /**
     * current time when we start to unzip
     */
    private long timeWhenUnzipStarted = 0;
    /**
     * time passed till now on unzip process
     */
    private long timeForInstalledBytes = 0;
    /**
     * true if the unzip is part of a resource install operation
     */
    private boolean isResource;

    /**
     * the native library used in unzip
     */
    static {
        // The library is loaded when the class is initialised, before any native method can be
        // called. If it is missing, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("skounzip");
    }

    /**
     * native method that registers the Java method called with the unzip progress
     */
    private native void setupp(String className, String methodName);

    /**
     * native method used to unzip the files
     *
     * @param unzThis              path of the file to unzip
     * @param destinationDirectory the destination folder
     */
    private native void unzipp(String unzThis, String destinationDirectory);

    public NativeUnzip() {
        String className = "com/zentatec/utils/NativeUnzip";
        String methodName = "notifyUnzipProgress";
        // The native side is given the class in JNI slash form and the callback name as strings.
        // Renaming notifyUnzipProgress or moving the class breaks the callback without a compile
        // error.
        setupp(className, methodName);
    }

    /**
     * unzip a file to a destination folder
     *
     * @param unzThis                      : the file that we need to unzip
     * @param destinationDirectory         : the destination folder
     * @param isResourceInstallOperation true if the unzip is part of a resource install operation
     */
    public void unzipFile(File unzThis, String destinationDirectory, boolean isResourceInstallOperation) {
        isResource = isResourceInstallOperation;
        // The start time is reset on each call, but installedBytes is not. Bytes therefore
        // accumulate across several unzips on the same instance.
        timeWhenUnzipStarted = System.currentTimeMillis();
        unzipp(unzThis.getAbsolutePath(), destinationDirectory);
    }

    /**
     * call by native method when unzipping a file. This method updates the progress and ex. time
     *
     * @param value : the size of the last unzipped entry
     */
    private void notifyUnzipProgress(int value) {
        installedBytes += value;
        timeForInstalledBytes = System.currentTimeMillis() - timeWhenUnzipStarted;
        // Bytes are always counted, but progress is forwarded only for resource installs while an
        // install thread exists.
        if (DownloadActivity.installThread != null && isResource) {
            DownloadActivity.installThread.notifyInstallProgress(installedBytes, timeForInstalledBytes);
        }
    }

}
