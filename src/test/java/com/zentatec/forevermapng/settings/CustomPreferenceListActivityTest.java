/*
 * Robolectric tests for the list-choice screen, which picks its list from the int extra "custom".
 * A tapped row stores its choice and finishes the screen, and for the cache list it also deletes
 * map cache files by age.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;

import com.zentatec.forevermapng.ui.activity.CustomPreferenceListActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;

@RunWith(RobolectricTestRunner.class)
public class CustomPreferenceListActivityTest {

    /**
     * The int extra "custom" selects which list the screen shows; the tests below use values 1 and
     * 5.
     */
    private static CustomPreferenceListActivity start(int custom) {
        Intent intent = new Intent().putExtra("custom", custom);
        return Robolectric.buildActivity(CustomPreferenceListActivity.class, intent).setup().get();
    }

    private static ListView list(CustomPreferenceListActivity screen) {
        return screen.findViewById(android.R.id.list);
    }

    @Test
    public void theOutOfTownBufferStoresItsIndexUnderItsOwnKey() {
        CustomPreferenceListActivity screen = start(1);
        Screens.clickRow(list(screen), "10 km/h over the limit");
        // The chosen row is index 3 of the out-of-town list, and the in-town key keeps its 0.
        assertEquals(3, Screens.prefs(screen).getIntPreference("outOfTown"));
        assertEquals(0, Screens.prefs(screen).getIntPreference("inTown"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearingTheCacheDeletesTheFilesOlderThanTheChoice() throws Exception {
        CustomPreferenceListActivity screen = start(5);
        File cache = new File(ForeverMapUtils.getMapCachePath(screen));
        cache.mkdirs();
        File old = new File(cache, "old.tile"), recent = new File(cache, "recent.tile");
        new FileOutputStream(old).close();
        new FileOutputStream(recent).close();
        // Backdates the old tile by 10 × 86,400,000 ms, which is ten days and past the one-week
        // cutoff. The recent tile keeps its just-written time and must survive.
        old.setLastModified(System.currentTimeMillis() - 10 * 86400000L);
        Screens.clickRow(list(screen), "Older than one week");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
