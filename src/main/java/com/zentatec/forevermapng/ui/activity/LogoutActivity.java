/*
 * Shows the signed-in username with a button that logs the user out. The logout click blanks the
 * stored username, password and session id and sets userAccount to -1. It also clears
 * FavoritesActivity.deletedFavorites and removes favorites marked for deletion from the DAO, then
 * sets the static loggedOut flag and finishes. onCreate and onResume follow the same forcedExit
 * rule as the other screens. The back key first closes a visible menu bar.
 */
package com.zentatec.forevermapng.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;

/**
 * Activity for the logout part of the app. It shows a message to the user and a button to confirm the logout.<br>
 */
public class LogoutActivity extends BaseActivity {

    /**
     * The application preferences
     */
    private ApplicationPreferences preferences;

    /**
     * The username of the logged-in user
     */
    private String username;

    /**
     * Flag set when user is logged out
     */
    public static boolean loggedOut;

    /**
     * UI element
     */
    private TextView usernameTextView;

    /**
     * Under a forced exit, initalize is skipped, so preferences stays null until onResume assigns
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout_activity);
        if (mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            initalize();
            setActivityTitle(getResources().getString(R.string.logout_label));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ForeverMapApplication mapApp = ((ForeverMapApplication) getApplicationContext());
        preferences = mapApp.getApplicationPreferences();
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (BaseActivity.sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadsActivityWhenFromNotification();
    }

    /**
     * When clicking on one of the items defined in the logout activity
     *
     * @param view
     */
    public void handleItemsClick(View view) {
        switch (view.getId()) {
            case R.id.logout_button_blue:
                nextActivityIntent = new Intent(this, MapWorkflowActivity.class);
                // These are the same blank values LoginActivity writes when the user signs out
                // from its favorites sync dialog.
                preferences.setPreference("username", "");
                preferences.setPreference("userAccount", -1);
                preferences.setPreference("password", "");
                preferences.setPreference("sessionid", "");
                preferences.savePreferences();
                // Pending favorite deletions are dropped from both the in-memory list and the DAO,
                // so no pending deletion carries over to the next login.
                FavoritesActivity.deletedFavorites.clear();
                ((ForeverMapApplication) getApplicationContext()).getRecentFavoriteDAO().removeFavoritesMarkedForDeletion();
                // Set just before finishing; initalize resets it to false each time this screen is
                // created.
                loggedOut = true;
                finish();
                break;

            default:
            break;
        }
    }

    /**
     * Initializes the screen and all of its elements
     */
    private void initalize() {
        DisableLoadingIndicator();
        preferences = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
        // The username is read once, at creation, and is not refreshed on resume.
        username = new String(preferences.getStringPreference("username"));
        usernameTextView = (TextView) findViewById(R.id.username_label);
        usernameTextView.setText(username);
        currentActivity = LogoutActivity.this;
        loggedOut = false;
        addActivity(LogoutActivity.this, LogoutActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // With the menu bar visible, the back key hides it through handleMenuAnimation(false) and
        // is consumed. In every other case it falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (menuBar != null) && (menuBar.getVisibility() == View.VISIBLE)) {
            handleMenuAnimation(false);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
