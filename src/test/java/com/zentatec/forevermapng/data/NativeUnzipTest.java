/*
 * Checks that NativeUnzip extracts the stored ATCITY01 package and adds the extracted byte count
 * to the static install thread only when its third argument is true.
 */
package com.zentatec.forevermapng.data;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zentatec.forevermapng.http.download.ResourcesInstallThread;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;
import com.zentatec.utils.NativeUnzip;

@RunWith(RobolectricTestRunner.class)
public class NativeUnzipTest {

    private static final File PACKAGE = new File(System.getProperty("stubserver.data"), "ngxmaps/v8_1/maps/ATCITY01.zip");

    /**
     * The install thread is a static field on DownloadActivity, so it is cleared after the test to
     * keep other tests from seeing it.
     */
    @After
    public void noInstallThread() {
        DownloadActivity.installThread = null;
    }

    @Test
    public void packageIsExtractedWithProgressToTheInstallThreadOnlyWhenInstalling() throws Exception {
        File maps = Files.createTempDirectory("maps").toFile();
        ResourcesInstallThread install = new ResourcesInstallThread();
        DownloadActivity.installThread = install;

        // With true, the 1140 extracted bytes of ATCITY01.skm are also counted in installedBytes
        // of the current install thread.
        new NativeUnzip().unzipFile(PACKAGE, maps.getPath(), true);
        assertEquals(1140, new File(maps, "ATCITY01.skm").length());
        assertEquals(1140, install.installedBytes);

        ResourcesInstallThread other = new ResourcesInstallThread();
        DownloadActivity.installThread = other;
        // The copy folder does not exist yet, so the length check also shows it gets created. With
        // false, a fresh thread's count stays 0.
        new NativeUnzip().unzipFile(PACKAGE, new File(maps, "copy").getPath(), false);
        assertEquals(1140, new File(maps, "copy/ATCITY01.skm").length());
        assertEquals(0, other.installedBytes);
    }
}
