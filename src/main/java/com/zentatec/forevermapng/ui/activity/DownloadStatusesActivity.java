/*
 * Declares the download status screen, with a string key and a static flag.
 */
package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.R;

/** The download status screen. */
public class DownloadStatusesActivity extends PlainScreenActivity {

    public static final String MUST_FINISH_WHEN_ALL_SOUND_FILES_ARE_DOWNLOADED = "mustFinishWhenAllSoundFilesAreDownloaded";

    /**
     * Static, so one value is shared by all instances of the screen.
     */
    public static boolean mustUpdateResourceInfoWhenConnectionLost;

    public DownloadStatusesActivity() {
        super(R.string.menu_bar_item_downloads_status_label);
    }
}
