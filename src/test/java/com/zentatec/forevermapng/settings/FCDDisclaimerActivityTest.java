/*
 * Robolectric test of the FCD disclaimer screen: each tap on its switch flips the stored
 * "FCDEnabled" flag (false, then true, then false), and its OK button finishes the screen.
 */
package com.zentatec.forevermapng.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.ui.activity.FCDDisclaimerActivity;

@RunWith(RobolectricTestRunner.class)
public class FCDDisclaimerActivityTest {

    @Test
    public void theSwitchStoresFcdEnabledAndOkCloses() {
        FCDDisclaimerActivity screen = Robolectric.buildActivity(FCDDisclaimerActivity.class).setup().get();
        screen.findViewById(R.id.fcd_switch).performClick();
        assertTrue(((ForeverMapApplication) screen.getApplication()).getApplicationPreferences().getBooleanPreference("FCDEnabled"));
        screen.findViewById(R.id.fcd_switch).performClick();
        assertFalse(((ForeverMapApplication) screen.getApplication()).getApplicationPreferences().getBooleanPreference("FCDEnabled"));
        // Closing is checked with isFinishing, because finish() alone marks a Robolectric activity
        // as finishing without destroying it.
        screen.findViewById(R.id.ok_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
