package com.zentatec.forevermapng.settings;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;

/** Test helpers: a tap on a preference row or a list row, the preference store. */
final class Screens {

    /** Taps the row of the preference with that key, as the user does. */
    @SuppressWarnings("deprecation")
    static void clickPreference(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference row " + key);
    }

    /** Taps the list row with that text. */
    static void clickRow(ListView list, String text) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (text.equals(rows.getItem(i))) {
                rows.getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("no list row " + text);
    }

    static ApplicationPreferences prefs(android.app.Activity activity) {
        return ((ForeverMapApplication) activity.getApplication()).getApplicationPreferences();
    }

    private Screens() {
    }
}
