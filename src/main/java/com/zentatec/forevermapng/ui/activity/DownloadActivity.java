package com.zentatec.forevermapng.ui.activity;

import java.util.ArrayList;
import java.util.List;

import com.zentatec.forevermapng.model.DownloadResource;

import com.zentatec.forevermapng.R;

/** The maps shop and installed maps screen. */
public class DownloadActivity extends PlainScreenActivity {

    /** The download queue; also the lock of the download and install threads. */
    public static final List<DownloadResource> selectedResources = new ArrayList<DownloadResource>();

    public DownloadActivity() {
        super(R.string.menu_bar_item_upgrades_label);
    }
}
