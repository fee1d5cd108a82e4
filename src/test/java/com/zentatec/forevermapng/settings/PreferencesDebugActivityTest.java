/*
 * Robolectric test of the debug settings screen, built after the map screen. It checks the default
 * summaries, the stored "showFCDTripId" checkbox, and a navigation type chosen from an alert
 * dialog's list.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.os.Looper;

import com.zentatec.forevermapng.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapng.ui.activity.PreferencesDebugActivity;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferencesDebugActivityTest {

    @Test
    public void checkboxesAndTheNavigationTypeAreStored() {
        Robolectric.buildActivity(MapWorkflowActivity.class).setup();
        PreferencesDebugActivity screen = Robolectric.buildActivity(PreferencesDebugActivity.class).setup().get();
        // On a fresh start the route-time summary reads "-" and the navigation type reads "Real".
        assertEquals("-", screen.findPreference("navigationMainRouteCalculatedTime").getSummary());
        assertEquals("Real", screen.findPreference("navigationType").getSummary());

        Screens.clickPreference(screen, "showFCDTripId");
        assertTrue(Screens.prefs(screen).getBooleanPreference("showFCDTripId"));

        Screens.clickPreference(screen, "navigationType");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick(view, position 1, id 1) picks the second list entry, which is expected
        // to be "Simulation".
        choices.getListView().performItemClick(null, 1, 1);
        // the list posts its dismiss on the dialog's window, which Robolectric never attaches
        choices.dismiss();
        // Runs the main-looper work left by the click and the dismiss before the stored value and
        // summary are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Simulation", Screens.prefs(screen).getStringPreference("navigationType"));
        assertEquals("Simulation", screen.findPreference("navigationType").getSummary());
    }
}
