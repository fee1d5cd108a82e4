package com.zentatec.forevermapng.ui.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapng.http.download.ResourcesInstallThread;
import com.zentatec.forevermapng.model.DownloadResource;

import java.util.ArrayList;
import java.util.List;

/** The maps shop and installed maps screen. */
public class DownloadActivity extends PlainScreenActivity {

    /** The download queue; also the lock of the download and install threads. */
    public static final List<DownloadResource> selectedResources = new ArrayList<DownloadResource>();

    /** The thread that downloads the queue, while it runs. */
    public static ResourcesDownloadThread downloadThread;

    /** The thread that installs the downloaded packages, while it runs. */
    public static ResourcesInstallThread installThread;

    public DownloadActivity() {
        super(R.string.menu_bar_item_upgrades_label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // entry points 1 and 3 are "My maps", 2 is "Upgrades"
        if (!mustCloseAllActivities && mapApp.getDownloadEntryPoint() != 2) {
            setActivityTitle(getString(R.string.menu_bar_item_my_maps_label));
        }
    }

    /** Tells the user that the maps list was reloaded for another store account. */
    public void displayUserChangedPopUp() {
        Toast.makeText(this, R.string.user_changed_maps_reloaded_message, Toast.LENGTH_LONG).show();
    }
}
