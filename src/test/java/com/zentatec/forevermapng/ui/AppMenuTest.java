package com.zentatec.forevermapng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.ui.activity.ContactsActivity;
import com.zentatec.forevermapng.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    private static void slide() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void menuSlidesInAndItsItemStartsTheTargetWithExtras() {
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        map.findViewById(R.id.menu_bar_button).performClick();
        slide();
        assertEquals(View.VISIBLE, map.menuBar.getVisibility());

        map.findViewById(R.id.menu_bar_item_lists_contacts).performClick();
        slide();
        assertEquals(View.GONE, map.menuBar.getVisibility());
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("requestCode", 0));
        assertFalse(map.isFinishing());

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
        contacts.findViewById(R.id.menu_bar_button).performClick();
        slide();
        contacts.findViewById(R.id.menu_bar_item_map_downloads_status).performClick();
        slide();
        next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(DownloadStatusesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromApplicationMenu", false));
        assertTrue(contacts.isFinishing());
        assertFalse(map.isFinishing());
    }
}
