/*
 * Every screen registers itself in a class-keyed registry in onCreate and becomes currentActivity,
 * unless the "forcedExit" preference is set; onResume re-checks that flag through
 * handleForcedExit. The slide-in menu is built lazily by initializeMenuBar and moved by
 * handleMenuAnimation. A menu click only stages nextActivityIntent or backToMap; listenerOff's
 * onAnimationEnd acts on them after the slide-out, closing every screen except the map. isStarted
 * and menuIsSlidingBack guard against overlapping slides and clicks. Static state (registry,
 * scrollY, dialog flags, currentActivity) is shared by all screens.
 */
package com.zentatec.forevermapng.ui.activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.PlaceType;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.custom.view.DialogHandler;
import com.zentatec.forevermapng.ui.custom.view.DialogView;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.NetworkUtils;
import com.zentatec.forevermapng.util.ShakeListener;
import com.zentatec.ngx.MapSurfaceView;

/**
 * The base of the application's screens: the foreground activity and the open screens, the top
 * bar, the slide-in app menu and the dialogs every screen shares. PreferencesBaseActivity does the
 * same for the settings screens.
 */
public class BaseActivity extends Activity {

    /** A Wi-Fi location search running in the background. */
    public abstract static class LocationsThread extends Thread {
        public abstract boolean makesASearchCycle();

        public abstract void stopSearchForLocation();
    }

    /** The activity in the foreground, used as the Context everywhere. */
    public static Activity currentActivity;

    /** Set once the forced-exit dialog has been acted on. */
    public static boolean sdCardDialogAlreadyShown;

    /** True while a forced-exit dialog is shown. */
    public static boolean sdCardIsShowing;

    /** The last GPS fix, or null. */
    public static Location lastUserPosition;

    /** The accuracy of the last GPS fix, in metres. */
    public static float currentAccuracy;

    public static LocationsThread skyhookLocationsThread;

    /** The open screens, so that they can be closed together. */
    private static final Map<Class<?>, Activity> activities = new LinkedHashMap<Class<?>, Activity>();

    /** The menu's vertical scroll offset, shared by all screens. */
    protected static int scrollY;

    /** The context of the last pressed search menu item. */
    protected static String hardCodeMenuPressedContext;

    /**
     * Set in onCreate from the application context; it is null before onCreate, so helpers here
     * must not run earlier.
     */
    protected ForeverMapApplication mapApp;

    protected ApplicationPreferences preferences;

    /**
     * Read from the "forcedExit" preference in onCreate and again in each handleForcedExit call.
     */
    protected boolean mustCloseAllActivities;

    /**
     * Small and normal screens get the full-screen phone menu; larger ones get a side bar with a
     * dimming background and a close button.
     */
    protected boolean runsOnSmallOrNormalScreen;

    /** True on the map screen: the menu starts screens on top of it. */
    protected boolean isMap;

    /**
     * Built in initializeMenuBar and passed to every slide; they keep the visibility, the
     * isStarted flag and pending navigation in step with the animation.
     */
    protected Animation.AnimationListener listenerOn, listenerOff;

    /**
     * True from a slide's start to its end; handleMenuAnimation ignores every request while it is
     * set.
     */
    public boolean isStarted;

    /**
     * Set by handleMenuItemsClick when nextActivityIntent is staged; listenerOff's end callback
     * consumes and clears it.
     */
    public boolean newActivityLaunched;

    /**
     * Staged request to return to the map, carried out by listenerOff's end callback on non-map
     * screens.
     */
    protected boolean backToMap;

    /**
     * Set when a slide-out begins and cleared only when a slide-in begins; handleMenuItemsClick
     * drops clicks while it is set.
     */
    protected boolean menuIsSlidingBack;

    public Intent nextActivityIntent;

    /**
     * Null until initializeMenuBar runs; reinitializeTheMenuAfterConfigurationChanged nulls it to
     * force a rebuild.
     */
    public RelativeLayout menuBar;

    protected View menuBarBackground;

    protected ScrollView menuBarScrollView;

    protected ImageView menuBarButton, backButton;

    /**
     * One instance reused by the loading, offline, no-internet and voice-file dialogs of this
     * screen.
     */
    protected DialogView dialogView = new DialogView();

    /**
     * Set only by this instance's showSDCardMountedDialog; handleForcedExit reads null here as
     * "another screen is showing the dialog".
     */
    protected DialogView sdCardDialog;

    /**
     * Looked up on the first setActivityTitle call, together with separator, and cached after
     * that.
     */
    private TextView activityTitle;

    private View separator;

    private boolean isBackButtonShowing;

    /**
     * Keyed by class, so a second instance of the same screen class replaces the first in the
     * registry.
     */
    public static void addActivity(Activity activity, Class<?> activityClass) {
        activities.put(activityClass, activity);
    }

    public static void removeActivity(Class<?> activityClass) {
        activities.remove(activityClass);
    }

    /** Finishes the registered screens: all of them on an exit, else all but the map. */
    public static void destroysActivities(boolean exitApplication) {
        // Iterates over a copy of the entries so that removing from the map inside the loop does
        // not break the iteration.
        for (Map.Entry<Class<?>, Activity> entry : new ArrayList<Map.Entry<Class<?>, Activity>>(activities.entrySet())) {
            // The map screen is kept unless the whole app exits, so menu navigation always leaves
            // it at the bottom of the stack.
            if (exitApplication || entry.getKey() != MapWorkflowActivity.class) {
                entry.getValue().finish();
                activities.remove(entry.getKey());
            }
        }
    }

    /** Offers the full version in the market. */
    public static void openMarketDialog(final boolean finishOnCancel) {
        // Uses whichever screen is in front at call time, so currentActivity must be set before
        // this is called.
        final Activity activity = currentActivity;
        final DialogView market = new DialogView();
        market.createDialog(activity, (byte) 6, activity.getString(R.string.app_name), activity.getString(R.string.free_dialog_message),
                new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        market.dismiss();
                        // Action type 12 starts the market listing; any other action finishes the
                        // screen only when finishOnCancel is true.
                        if (actionType == 12) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zentatec.forevermap")));
                        } else if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                }, null, null, true, activity.getString(R.string.cancel_label), activity.getString(R.string.market_label));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapApp = (ForeverMapApplication) getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        // While a forced exit is pending, a new screen is neither registered nor made current;
        // handleForcedExit then finishes it or shows the dialog.
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        isMap = this instanceof MapWorkflowActivity;
        // Masks the size bits out of screenLayout; large and xlarge sizes make this false.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        runsOnSmallOrNormalScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL;
        if (!mustCloseAllActivities) {
            currentActivity = this;
            addActivity(this, getClass());
        }
    }

    /**
     * For screens without their own: shows the exit dialog once on a forced exit; answers true then.
     * A screen opened after the exit, or while another screen shows the dialog, finishes.
     */
    protected boolean handleForcedExit() {
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            // && binds before ||: this screen finishes when the dialog was already acted on, or
            // when it is showing but this instance never created it; otherwise this screen shows
            // it.
            if (sdCardDialogAlreadyShown || sdCardIsShowing && sdCardDialog == null) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        return mustCloseAllActivities;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a screen that is not being force-closed becomes current and gets shake-to-capture
        // attached or detached as the preference says.
        if (!handleForcedExit()) {
            currentActivity = this;
            if (preferences.getBooleanPreference("allowScreenCaptures")) {
                ShakeListener.getInstance().attachActivity(this);
            } else {
                ShakeListener.getInstance().detachActivity();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Slides an open menu out when the screen leaves the front; with no menu built there is
        // nothing to close.
        if (menuBar != null) {
            handleMenuAnimation(false);
        }
        ShakeListener.getInstance().detachActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry only when it still points to this instance, so a newer instance of the
        // same class that replaced it stays registered.
        if (activities.get(getClass()) == this) {
            removeActivity(getClass());
        }
    }

    /** Opens the downloads screen in place of this one when the app was started from a download notification. */
    protected void startDownloadsActivityWhenFromNotification() {
        // The flag is removed and saved before switching screens, so the redirect happens only
        // once per notification start.
        if (preferences.getBooleanPreference("startedFromNotification")) {
            preferences.removePreference("startedFromNotification");
            preferences.savePreferences();
            finish();
            startActivity(new Intent(this, DownloadStatusesActivity.class));
        }
    }

    public void setActivityTitle(String title) {
        if (activityTitle == null) {
            activityTitle = (TextView) findViewById(R.id.activity_title);
            separator = findViewById(R.id.separator);
        }
        // A null title hides both the title and its separator; any other value shows them with the
        // text.
        activityTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
        separator.setVisibility(title == null ? View.GONE : View.VISIBLE);
        if (title != null) {
            activityTitle.setText(title);
        }
    }

    public void showBackButton(boolean showIt) {
        isBackButtonShowing = showIt;
        // Looks the buttons up on each call, so this works before the menu is built.
        menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
        backButton = (ImageView) findViewById(R.id.back_button);
        menuBarButton.setVisibility(showIt ? View.GONE : View.VISIBLE);
        backButton.setVisibility(showIt ? View.VISIBLE : View.GONE);
    }

    public boolean isBackButtonShowing() {
        return isBackButtonShowing;
    }

    public void backButtonHandler(View v) {
        // Back first closes an open menu and keeps its scroll position; only with the menu closed
        // does it finish the screen.
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            scrollY = menuBarScrollView.getScrollY();
            handleMenuAnimation(false);
        } else {
            finish();
        }
    }

    public void menuButtonHandler(View v) {
        hideKeyboard();
        handleMenuAnimation(true);
    }

    public void menuBackButtonHandler(View v) {
        // One on-screen button serves as back or menu depending on the last showBackButton call.
        if (isBackButtonShowing) {
            backButtonHandler(v);
        } else {
            menuButtonHandler(v);
        }
    }

    /** Hides the menu if it is shown. */
    public void closeMenuIfOpen(View v) {
        if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            handleMenuAnimation(false);
        }
    }

    public void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    protected boolean hasGpsModule() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /** Slides the menu in (250 ms) or out (100 ms); a request during a slide is dropped. */
    protected void handleMenuAnimation(boolean turnOn) {
        // Builds the menu on first use, so callers need not call initializeMenuBar first.
        initializeMenuBar();
        if (isStarted) {
            return;
        }
        // A slide-in starts only from GONE; an opening request on a menu that is already shown
        // does nothing.
        if (menuBar.getVisibility() == View.GONE && turnOn) {
            initializeTheSelectedMenuItem();
            menuIsSlidingBack = false;
            // Side-bar layout: shows the close button, hides whichever top button is showing and
            // shows the dimming background, whose touch closes the menu.
            if (!runsOnSmallOrNormalScreen) {
                findViewById(R.id.close_button).setVisibility(View.VISIBLE);
                (isBackButtonShowing ? backButton : menuBarButton).setVisibility(View.GONE);
                menuBarBackground.setVisibility(View.VISIBLE);
            } else {
                // Phone layout: the menu is brought in front of the content, because it covers the
                // whole screen.
                menuBar.bringToFront();
            }
            menuBarScrollView.setVerticalScrollBarEnabled(false);
            // After a logout the bar shows at once (a 1 ms slide), so listenerOn still runs.
            boolean atOnce = this instanceof LogoutActivity && LogoutActivity.loggedOut;
            // Slides from minus its measured width to 0 over 250 ms; the width comes from the
            // measure(0, 0) call in initializeMenuBar.
            PreferencesBaseActivity.slideAnimation(menuBar, atOnce ? 0 : -menuBar.getMeasuredWidth(), 0, 0, 0, atOnce ? 1 : 250, listenerOn);
        } else if (menuBar.getVisibility() != View.GONE) {
            menuIsSlidingBack = true;
            if (!runsOnSmallOrNormalScreen) {
                findViewById(R.id.close_button).setVisibility(View.GONE);
                (isBackButtonShowing ? backButton : menuBarButton).setVisibility(View.VISIBLE);
            }
            PreferencesBaseActivity.slideAnimation(menuBar, 0, -menuBar.getMeasuredWidth(), 0, 0, 100, listenerOff);
            // Keeps the scroll position so that the next opening on a non-map screen scrolls back
            // to it.
            scrollY = menuBarScrollView.getScrollY();
        }
    }

    /** Builds the menu once: the phone menu over the whole screen, else a side bar below the top bar. */
    public void initializeMenuBar() {
        if (menuBar != null) {
            return;
        }
        RelativeLayout root = (RelativeLayout) findViewById(R.id.layout_root);
        // Inflated with the root only for layout parameters and added below with full-size params.
        menuBar = (RelativeLayout) getLayoutInflater().inflate(runsOnSmallOrNormalScreen ? R.layout.element_phone_menu : R.layout.element_menu_bar, root, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (!runsOnSmallOrNormalScreen) {
            menuBarBackground = getLayoutInflater().inflate(R.layout.element_menu_bar_background, root, false);
            RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // The background starts under the top bar, so the top bar stays usable while the side
            // bar is open.
            backgroundParams.addRule(RelativeLayout.BELOW, R.id.top_bar);
            root.addView(menuBarBackground, backgroundParams);
            menuBarBackground.setVisibility(View.GONE);
            menuBarBackground.findViewById(R.id.menu_bar_background_view).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    handleMenuAnimation(false);
                    // Consumes the touch so that taps on the dimmed area do not reach the content
                    // beneath.
                    return true;
                }
            });
            params.addRule(RelativeLayout.BELOW, R.id.top_bar);
        }
        root.addView(menuBar, params);
        menuBarScrollView = (ScrollView) menuBar.findViewById(R.id.menu_bar_scroll_view);
        String language = preferences.getStringPreference("selectedLanguage");
        // The help item stays only for de, en and en_us; the preference must not be null here.
        if (!language.equals("de") && !language.equals("en") && !language.equals("en_us")) {
            menuBar.findViewById(R.id.menu_bar_item_more_help).setVisibility(View.GONE);
        }
        // An unconstrained measure fills getMeasuredWidth, which sets the slide distance, before
        // the menu is hidden.
        menuBar.measure(0, 0);
        menuBar.setVisibility(View.GONE);
        menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
        backButton = (ImageView) findViewById(R.id.back_button);
        listenerOn = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuBar.setVisibility(View.VISIBLE);
                menuBarButton.setEnabled(false);
                // The map always opens the menu at the top; other screens restore the shared
                // scrollY.
                menuBarScrollView.scrollTo(0, isMap ? 0 : scrollY);
                isStarted = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuBarButton.setEnabled(true);
                isStarted = false;
            }
        };
        listenerOff = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuBarButton.setEnabled(false);
                isStarted = true;
                if (!runsOnSmallOrNormalScreen) {
                    menuBarBackground.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuBarButton.setEnabled(true);
                menuBar.setVisibility(View.GONE);
                isStarted = false;
                // After the slide-out, a staged screen starts. A non-map screen first finishes
                // itself and every registered screen but the map, so only the map stays
                // underneath.
                if (newActivityLaunched) {
                    newActivityLaunched = false;
                    if (!isMap) {
                        finish();
                        destroysActivities(false);
                    }
                    startActivity(nextActivityIntent);
                } else if (backToMap) {
                    backToMap = false;
                    if (!isMap) {
                        finish();
                        destroysActivities(false);
                        startActivity(new Intent(BaseActivity.this, MapWorkflowActivity.class));
                    }
                }
            }
        };
        // The first build already highlights the last chosen item.
        initializeTheSelectedMenuItem();
    }

    /** After setContentView again: builds the menu anew and puts back its scroll position. */
    public void reinitializeTheMenuAfterConfigurationChanged(int x, int y) {
        // Dropping the old view makes initializeMenuBar inflate a new one into the new content,
        // which then gets the given scroll position back.
        menuBar = null;
        initializeMenuBar();
        menuBarScrollView.scrollTo(x, y);
    }

    /** Highlights the menu item last chosen (the map at first). */
    public void initializeTheSelectedMenuItem() {
        // An id that is not found in this menu falls back to highlighting the map item.
        View selected = menuBar.findViewById(mapApp.getLastSelectedMenuItemId());
        (selected != null ? selected : menuBar.findViewById(R.id.menu_bar_item_map)).setBackgroundResource(R.drawable.menu_bar_indicator_selector);
    }

    /** A menu item: stages its screen (and extras), which starts once the menu has slid out. */
    public void handleMenuItemsClick(View v) {
        // Clicks that arrive while the menu slides out are ignored, so a second target cannot
        // replace the staged one.
        if (menuIsSlidingBack) {
            return;
        }
        Class<?> target = null;
        switch (v.getId()) {
            case R.id.menu_bar_item_map:
                // On the map screen the map item stages nothing and just closes the menu.
                backToMap = !isMap;
                newActivityLaunched = false;
                break;
            case R.id.menu_bar_item_navigate:
                target = NavigateActivity.class;
                break;
            case R.id.menu_bar_item_functions_search:
                // Search goes to the online address search only when the app is online and the
                // internet is reachable, else to the onboard one; on either search screen it
                // stages nothing.
                if (!(this instanceof AddressSearchActivity) && !(this instanceof OnboardAddressSearchActivity)) {
                    if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
                        hardCodeMenuPressedContext = "address";
                        target = AddressSearchActivity.class;
                    } else {
                        target = OnboardAddressSearchActivity.class;
                    }
                }
                break;
            case R.id.menu_bar_item_functions_local_search:
                if (!(this instanceof LocalSearchActivity)) {
                    hardCodeMenuPressedContext = "localSearch";
                    target = LocalSearchActivity.class;
                }
                break;
            case R.id.menu_bar_item_functions_category_search:
                target = CategorySearchActivity.class;
                break;
            case R.id.menu_bar_item_functions_route:
                target = RoutingActivity.class;
                break;
            case R.id.menu_bar_item_functions_coordinate:
                target = CoordinateSearchActivity.class;
                break;
            case R.id.menu_bar_item_lists_recents:
                target = RecentsActivity.class;
                break;
            case R.id.menu_bar_item_lists_favorites:
                target = FavoritesActivity.class;
                break;
            case R.id.menu_bar_item_lists_contacts:
                target = ContactsActivity.class;
                break;
            case R.id.menu_bar_item_map_upgrades:
                // Upgrades (entry point 2) and my maps (1) share DownloadActivity; choosing the
                // entry already shown does nothing, and switching entries relaunches it.
                if (!(this instanceof DownloadActivity && mapApp.getDownloadEntryPoint() == 2)) {
                    mapApp.setDownloadEntryPoint((byte) 2);
                    target = DownloadActivity.class;
                }
                break;
            case R.id.menu_bar_item_map_my_maps:
                if (!(this instanceof DownloadActivity && mapApp.getDownloadEntryPoint() == 1)) {
                    mapApp.setDownloadEntryPoint((byte) 1);
                    target = DownloadActivity.class;
                }
                break;
            case R.id.menu_bar_item_map_downloads_status:
                target = DownloadStatusesActivity.class;
                break;
            case R.id.menu_bar_item_share_location:
                target = ShareActivity.class;
                break;
            case R.id.menu_bar_item_more_settings:
                target = PreferencesActivity.class;
                break;
            case R.id.menu_bar_item_more_login:
                target = preferences.getStringPreference("username").equals("") ? LoginActivity.class : LogoutActivity.class;
                break;
            case R.id.menu_bar_item_more_help:
                target = HelpActivity.class;
                break;
            case R.id.menu_bar_item_more_feedback:
                target = FeedbackActivity.class;
                break;
            case R.id.menu_bar_item_more_reported_bugs:
                target = ReportedBugsActivity.class;
                break;
            case R.id.menu_bar_item_more_about:
                target = AboutActivity.class;
                break;
        }
        // A target of the current screen's class is skipped, so picking the current screen just
        // closes the menu; DownloadActivity is exempt so that switching its entry point works.
        if (target != null && (target == DownloadActivity.class || !target.isInstance(this))) {
            newActivityLaunched = true;
            nextActivityIntent = new Intent(this, target);
            if (target == CoordinateSearchActivity.class) {
                // The coordinate search gets the map's viewport centre, so the map view must exist
                // by then.
                nextActivityIntent.putExtra(ActivitiesRequestCodes.KEY_MAP_VIEWPORT_CENTER, mapApp.getMapView().getViewportCenter());
            } else if (target == ContactsActivity.class) {
                nextActivityIntent.putExtra(ActivitiesRequestCodes.KEY_REQUEST_CODE, 3);
            } else if (target == DownloadStatusesActivity.class) {
                nextActivityIntent.putExtra("fromApplicationMenu", true);
            }
        }
        // The menu slides out after every accepted click, even when nothing is staged.
        scrollY = menuBarScrollView.getScrollY();
        handleMenuAnimation(false);
        // Moves the highlight from the previous item to the clicked one and remembers it app-wide
        // for the next menu build.
        View previous = menuBar.findViewById(mapApp.getLastSelectedMenuItemId());
        if (previous != null) {
            previous.setBackgroundResource(R.drawable.menu_bar_item_selector);
        }
        v.setBackgroundResource(R.drawable.menu_bar_indicator_selector);
        mapApp.setLastSelectedMenuItemId(v.getId());
        // On the map in onboard address browser mode, any menu choice returns the map to map mode.
        if (isMap && mapApp.isInOnboardAddressBrowserMode()) {
            ((MapWorkflowActivity) this).changeUiToMapMode();
        }
    }

    /** The menu's map button: closes the menu and goes back to the map. */
    public void handleMapButtonClick(View v) {
        handleMenuAnimation(false);
        // Resets the shared scroll position, so the next opening starts at the top.
        scrollY = 0;
        // Off the map this stages the return that listenerOff carries out; a staged screen launch
        // is cancelled.
        if (!isMap) {
            backToMap = true;
            newActivityLaunched = false;
        } else if (mapApp.isInOnboardAddressBrowserMode()) {
            ((MapWorkflowActivity) this).changeUiToMapMode();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open menu and is consumed, so the screen does not finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
            scrollY = menuBarScrollView.getScrollY();
            handleMenuAnimation(false);
            return true;
        }
        // Menu toggles the slide-in only on screens with layout_root. The toggle builds the menu
        // first, so the scroll view exists for the next line; the key still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_MENU && findViewById(R.id.layout_root) != null) {
            handleMenuAnimation(menuBar == null || menuBar.getVisibility() != View.VISIBLE);
            hideKeyboard();
            scrollY = menuBarScrollView.getScrollY();
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void showLoadingIndicator(String title, String message) {
        // The title is shown only on small and normal screens; larger ones get a message-only
        // loading dialog.
        dialogView.createDialog(this, DialogView.LOADING_DIALOG, runsOnSmallOrNormalScreen ? title : null, message, null, null, null, false, (String[]) null);
    }

    protected void DisableLoadingIndicator() {
        dialogView.dismiss();
    }

    /** Tells that the app is offline and offers to go online (closing the screen on cancel when asked). */
    public void showOfflineModeDialog(final boolean finishOnCancel) {
        dialogView.createDialog(this, (byte) 6, getString(R.string.offline_mode_dialog_title), getString(R.string.offline_mode_dialog_message),
                new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        dialogView.dismiss();
                        // Action 12 sets the "networkConnectivityStatusEnabled" preference and
                        // saves it; otherwise the screen finishes only when finishOnCancel is
                        // true.
                        if (actionType == 12) {
                            preferences.setPreference("networkConnectivityStatusEnabled", true);
                            preferences.savePreferences();
                        } else if (finishOnCancel) {
                            finish();
                        }
                    }
                }, null, null, true, getString(R.string.cancel_label), getString(R.string.go_online_label));
    }

    public void createNoInternetConnectionDialog() {
        dialogView.createDialog(this, (byte) 6, getString(R.string.no_internet_connection_title), getString(R.string.no_internet_connection_message),
                new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        dialogView.dismiss();
                    }
                }, null, null, true, getString(R.string.ok_label));
    }

    /** The forced-exit dialog: its button (or back/search) stops the downloads and closes the app's screens. */
    protected void showSDCardMountedDialog() {
        // Only one forced-exit dialog is shown across all screens; a screen that arrives later
        // returns here without a dialog.
        if (sdCardIsShowing) {
            return;
        }
        sdCardIsShowing = true;
        sdCardDialog = new DialogView();
        Resources resources = getResources();
        sdCardDialog.createDialog(this, (byte) 6, resources.getString(R.string.title_exit_usb),
                resources.getString(R.string.message_exit_usb, resources.getString(R.string.app_name)), new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        if (actionType == DialogView.FIRST_BUTTON) {
                            exitApplication();
                        }
                    }
                }, null, null, false, resources.getString(R.string.exit_label));
        // Back and search also exit, so the dialog cannot be dismissed without closing the app.
        sdCardDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    exitApplication();
                    return true;
                }
                return false;
            }
        });
    }

    private void exitApplication() {
        // Takes the lock on the download selection so that both threads are stopped under the same
        // lock the download code uses.
        synchronized (DownloadActivity.selectedResources) {
            if (DownloadActivity.downloadThread != null) {
                DownloadActivity.downloadThread.forceToStop();
            }
            if (DownloadActivity.installThread != null) {
                DownloadActivity.installThread.forceToStop();
            }
        }
        DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;
        // Marks the dialog as acted on, so any screen created or resumed afterwards finishes in
        // handleForcedExit.
        sdCardDialogAlreadyShown = true;
        sdCardDialog.dismiss();
        finish();
        // true closes every registered screen, the map included.
        destroysActivities(true);
    }

    // Members the map screen and POI details use.

    private static final Handler dayNightHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads currentActivity when it runs, so the style switch applies through whichever screen is
     * in front.
     */
    private static final Runnable dayNightSwitch = new Runnable() {
        @Override
        public void run() {
            MapSurfaceView mapView = ((ForeverMapApplication) currentActivity.getApplicationContext()).getMapView();
            if (mapView != null) {
                mapView.updateMapStyle();
            }
        }
    };

    /** Schedules the next day/night map style switch (06:00 and 20:00, as getStylesFilesPath uses). */
    public void setAlarmForDayNightMode() {
        // Example: at 10:00 the target is 20:00 today; at 03:00 it is 06:00 today; at 21:30 (or
        // exactly 20:00) it is 06:00 tomorrow.
        Calendar next = Calendar.getInstance();
        int hour = next.get(Calendar.HOUR_OF_DAY);
        next.set(Calendar.HOUR_OF_DAY, hour < 6 || hour >= 20 ? 6 : 20);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        if (hour >= 20) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Removes any earlier pending switch first, so only one is queued. The runnable does not
        // reschedule itself, so each call sets up a single switch.
        dayNightHandler.removeCallbacks(dayNightSwitch);
        dayNightHandler.postDelayed(dayNightSwitch, next.getTimeInMillis() - System.currentTimeMillis());
    }

    /** A copy, so that a place kept as favourite or recent gets its own custom POI id. */
    private static Place copyOf(Place place) {
        // Copies through Java serialization, so Place must be Serializable; any failure is
        // rethrown as IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(place);
            return (Place) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the place the newest recent (stored, and drawn on the map when nothing stronger is there). */
    protected void addOrUpdateRecent(Place poi) {
        // Recents are matched by location; a match only gets the current time through
        // setTimestamp's millisecond path and a DB update, with no new id and no redraw.
        for (RecentFavoriteItem recent : mapApp.getRecents().values()) {
            if (recent.getPlace().isInSameLocation(poi)) {
                recent.setTimestamp(Long.toString(System.currentTimeMillis()));
                mapApp.getRecentFavoriteDAO().updateFavoriteAttributes(recent);
                return;
            }
        }
        // A new recent stores a copy of the place under the id the app returns, saves it, and
        // draws it with the type's texture or the generic one when the type is unknown.
        RecentFavoriteItem item = RecentFavoriteItem.getFromPOI(copyOf(poi), false);
        int id = mapApp.putInRecents(item);
        mapApp.getRecentFavoriteDAO().addItemToDB(item);
        PlaceType type = mapApp.getPlaceTypesDAO().getPlaceTypeInformation(poi.getType());
        mapApp.getMapView().drawRecentOnMap(id, poi.getMercatorX(), poi.getMercatorY(),
                type == null ? MapSurfaceView.GENERIC_TYPE : type.getTextureId(), item.getPlace().getZoomLevel());
    }

    /**
     * Adds the place to the favourites, or removes the favourite at its position; true when
     * removed. A removal waits for the server delete while a user is signed in.
     */
    protected boolean addRemoveFavorites(Place poi) {
        // -1 means no favourite at this place, so the place is added below.
        int id = mapApp.getFavoriteIdAt(poi);
        if (id != -1) {
            RecentFavoriteItem favorite = mapApp.getFavorites().get(id);
            mapApp.getMapView().deleteCustomPoi(id);
            mapApp.removePlaceWithId(id);
            // With a user signed in, the favourite is marked deleted (change type 2) and kept in
            // the DB and in deletedFavorites under its mercator Position; otherwise it is removed
            // from the DB.
            if (preferences.getStringPreference("username").length() > 0) {
                favorite.setChangeType(2);
                mapApp.getRecentFavoriteDAO().updateFavoriteAttributes(favorite);
                FavoritesActivity.deletedFavorites.put(new Position(poi.getMercatorX(), poi.getMercatorY()), favorite);
            } else {
                mapApp.getRecentFavoriteDAO().deleteItemInDB(favorite);
            }
            return true;
        }
        RecentFavoriteItem favorite = RecentFavoriteItem.getFromPOI(copyOf(poi), true);
        // Change type 1 marks it as created for the next server sync.
        favorite.setChangeType(1);
        id = mapApp.putInFavorites(favorite);
        mapApp.getRecentFavoriteDAO().addItemToDB(favorite);
        mapApp.getMapView().drawFavoriteOnMap(id, poi.getMercatorX(), poi.getMercatorY());
        return false;
    }

    /** 3 when the voice files of the selected language are installed, 1 while downloads run, else 0. */
    protected byte getCurrentSoundFilesStatus() {
        // Any file in the advisor folder counts as installed; a missing folder gives null and
        // falls through to the download check.
        File[] files = new File(ForeverMapUtils.getAdvisorFolderPath(this)).listFiles();
        if (files != null && files.length > 0) {
            return 3;
        }
        // Any selected resource pending in DownloadActivity counts as a download in progress.
        return (byte) (DownloadActivity.selectedResources.isEmpty() ? 0 : 1);
    }

    /** Navigation needs voice files: shows the running downloads, or offers the voice language screen. */
    protected void createDownloadSoundFilesDialogOrStartDownloadStatusActivity(Place place, byte soundFilesStatus) {
        // Status 1 opens the download status screen; any other status shows the dialog, whose
        // action 12 opens the voice language screen.
        if (soundFilesStatus == 1) {
            startActivity(new Intent(this, DownloadStatusesActivity.class));
            return;
        }
        dialogView.createDialog(this, (byte) 6, getString(R.string.voice_files_missing_title), getString(R.string.voice_files_missing_message),
                new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte actionType, int... params) {
                        dialogView.dismiss();
                        if (actionType == 12) {
                            startActivity(new Intent(BaseActivity.this, LanguageChooseActivity.class));
                        }
                    }
                }, null, null, true, getString(R.string.cancel_label), getString(R.string.download_label_for_maps_update));
    }

    /** Shares the place's name, address and coordinates as text. */
    protected void sharePlace(Place place) {
        // Locale.US keeps a decimal point in the coordinates whatever the device locale is, with 6
        // decimals each.
        String text = place.getDisplayedName() + "\n" + place.getFormattedAddress() + "\n"
                + String.format(Locale.US, "%.6f, %.6f", place.getLatitude(), place.getLongitude());
        // Replaces each blank line with a single newline, so an empty name or address does not
        // leave an empty line in the shared text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.replace("\n\n", "\n"));
        startActivity(Intent.createChooser(share, getString(R.string.share_label)));
    }
}
