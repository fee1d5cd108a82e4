/*
 * Robolectric tests for the sliding application menu used by several screens. The choose helper
 * opens the menu and waits 300 ms of looper time for the slide. It then taps an item, waits again
 * and returns the intent of the started screen, checking that the menu shows while open and hides
 * after the choice. The tests cover each item's target class and extras, and which screen finishes
 * when another starts from the menu (contacts and settings do, the map does not). They also cover
 * the highlight on the current screen's item, the large-screen side bar and the offline dialog.
 */
package com.zentatec.forevermapng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.ui.activity.AboutActivity;
import com.zentatec.forevermapng.ui.activity.ContactsActivity;
import com.zentatec.forevermapng.ui.activity.CoordinateSearchActivity;
import com.zentatec.forevermapng.ui.activity.DownloadActivity;
import com.zentatec.forevermapng.ui.activity.DownloadStatusesActivity;
import com.zentatec.forevermapng.ui.activity.LoginActivity;
import com.zentatec.forevermapng.ui.activity.LogoutActivity;
import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.PreferencesActivity;
import com.zentatec.forevermapng.ui.activity.RecentsActivity;
import com.zentatec.forevermapng.util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    /**
     * Advances the main looper's clock 300 ms so the work the menu posts over that time runs.
     */
    private static void slide() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens the menu, picks the item, lets the menu slide out; answers the screen it started. */
    private static Intent choose(Activity screen, int itemId) {
        screen.findViewById(R.id.menu_bar_button).performClick();
        slide();
        View menu = screen.findViewById(R.id.menu_bar_scroll_view);
        assertTrue(menu.isShown());
        screen.findViewById(itemId).performClick();
        slide();
        assertFalse(menu.isShown());
        // getNextStartedActivity takes the intent off the queue, so each call returns the start
        // triggered by this choice.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void menuSlidesInAndItsItemStartsTheTargetWithExtras() {
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        Intent next = choose(map, R.id.menu_bar_item_functions_coordinate);
        assertEquals(CoordinateSearchActivity.class.getName(), next.getComponent().getClassName());
        // The coordinate search receives the map's viewport center as a serializable Place extra.
        assertTrue(next.getSerializableExtra("mapViewportCenter") instanceof Place);

        next = choose(map, R.id.menu_bar_item_lists_contacts);
        assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
        // Contacts is started with request code 3 while the map stays open. A menu choice made
        // from the contacts screen then finishes contacts, but still not the map.
        assertEquals(3, next.getIntExtra("requestCode", 0));
        assertFalse(map.isFinishing());

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
        next = choose(contacts, R.id.menu_bar_item_map_downloads_status);
        assertEquals(DownloadStatusesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromApplicationMenu", false));
        assertTrue(contacts.isFinishing());
        assertFalse(map.isFinishing());
    }

    @Test
    public void downloadsScreenIsTitledByItsMenuItem() {
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        DownloadActivity myMaps = Robolectric.buildActivity(DownloadActivity.class, choose(map, R.id.menu_bar_item_map_my_maps)).setup().get();
        // Both the my-maps and upgrades items start the downloads screen, which takes its title
        // from the chosen item. The second is opened from the first one's menu.
        assertEquals(map.getString(R.string.menu_bar_item_my_maps_label), ((TextView) myMaps.findViewById(R.id.activity_title)).getText().toString());
        DownloadActivity upgrades = Robolectric.buildActivity(DownloadActivity.class, choose(myMaps, R.id.menu_bar_item_map_upgrades)).setup().get();
        assertEquals(map.getString(R.string.menu_bar_item_upgrades_label), ((TextView) upgrades.findViewById(R.id.activity_title)).getText().toString());
    }

    @Test
    public void settingsMenuMarksSettingsAndReplacesTheScreen() {
        MapWorkflowActivity map = Robolectric.buildActivity(MapWorkflowActivity.class).setup().get();
        Intent next = choose(map, R.id.menu_bar_item_more_settings);
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        settings.findViewById(R.id.menu_bar_button).performClick();
        slide();
        // In Settings, the settings item carries the indicator selector background, created from
        // that drawable resource.
        assertEquals(R.drawable.menu_bar_indicator_selector,
                shadowOf(settings.findViewById(R.id.menu_bar_item_more_settings).getBackground()).getCreatedFromResId());
        settings.findViewById(R.id.menu_bar_item_more_about).performClick();
        slide();
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(map.isFinishing());

        // A fresh Settings screen is built because the previous one is already finishing.
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        next = choose(settings, R.id.menu_bar_item_map);
        assertEquals(MapWorkflowActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginItemOpensLoginOrLogoutByTheStoredUserName() {
        // With no stored user name, the login item opens the login screen. After a name is stored
        // and saved, the same item opens the logout screen.
        Intent next = choose(Robolectric.buildActivity(RecentsActivity.class).setup().get(), R.id.menu_bar_item_more_login);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        RecentsActivity recents = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        ApplicationPreferences prefs = ((ForeverMapApplication) recents.getApplication()).getApplicationPreferences();
        prefs.setPreference("username", "anna");
        prefs.savePreferences();
        next = choose(recents, R.id.menu_bar_item_more_login);
        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sideBarOnLargeScreensClosesOnItsBackground() {
        // The "large" qualifier must be set before the activity is built, so its resources and
        // layout resolve for a large screen.
        RuntimeEnvironment.setQualifiers("large");
        RecentsActivity recents = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        recents.findViewById(R.id.menu_bar_button).performClick();
        slide();
        assertEquals(View.VISIBLE, recents.menuBar.getVisibility());
        assertEquals(View.VISIBLE, recents.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.GONE, recents.findViewById(R.id.menu_bar_button).getVisibility());

        View background = recents.findViewById(R.id.menu_bar_background_view);
        // MotionEvent.obtain(downTime 0, eventTime 0, ACTION_DOWN, x 10, y 10, metaState 0). A
        // single touch-down on the background closes the side bar without starting any screen.
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slide();
        assertEquals(View.GONE, recents.menuBar.getVisibility());
        assertEquals(View.GONE, background.getVisibility());
        assertEquals(View.VISIBLE, recents.findViewById(R.id.menu_bar_button).getVisibility());
        assertNull(shadowOf(recents).getNextStartedActivity());
    }

    @Test
    public void offlineDialogsSecondButtonGoesOnline() {
        RecentsActivity recents = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        // The positive button is expected to switch the application to online status, close the
        // dialog and keep the screen open.
        recents.showOfflineModeDialog(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(NetworkUtils.isApplicationInOnlineStatus(recents));
        assertFalse(recents.isFinishing());
    }
}
