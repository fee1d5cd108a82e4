package com.zentatec.forevermapng.ui.activity;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.os.Bundle;

import com.zentatec.forevermapng.application.ForeverMapApplication;

/**
 * The base of the application's screens: keeps the foreground activity and the open screens.
 */
public class BaseActivity extends Activity {

    /** The activity in the foreground, used as the Context everywhere. */
    public static Activity currentActivity;

    /** The open screens, so that they can be closed together. */
    private static final Map<Class<?>, Activity> activities = new HashMap<Class<?>, Activity>();

    protected boolean mustCloseAllActivities;

    public static void addActivity(Activity activity, Class<?> activityClass) {
        activities.put(activityClass, activity);
    }

    public static void removeActivity(Class<?> activityClass) {
        activities.remove(activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        addActivity(this, getClass());
        mustCloseAllActivities = ((ForeverMapApplication) getApplication()).getApplicationPreferences()
                .getBooleanPreference("forcedExit");
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activities.get(getClass()) == this) {
            removeActivity(getClass());
        }
    }
}
