/*
 * Supplies a slide-in side menu bar, a top-bar title and back button, and several dialogs to the
 * app's preference-based screens. The bar is built lazily by initializeMenuBar on the first show
 * or hide, and handleMenuAnimation then slides it in or out. listenerOn and listenerOff set
 * isStarted for the length of each slide, so requests made while a slide runs are dropped. A menu
 * item click only records a pending intent or the backToMap flag, and the end of the hide slide
 * acts on it. The static scrollY carries the menu's scroll offset from one screen to the next.
 */
package com.zentatec.forevermapng.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.MapDAO;
import com.zentatec.forevermapng.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapng.model.DownloadResource;
import com.zentatec.forevermapng.ui.custom.view.DialogHandler;
import com.zentatec.forevermapng.ui.custom.view.DialogView;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.NetworkUtils;
import com.zentatec.forevermapng.util.ShakeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Class PreferencesBaseActivity which extends PreferenceActivity class and
 * is used for drawing the menu bar
 * 
 */
public class PreferencesBaseActivity extends PreferenceActivity {

	/**
	 * The animation listener used when the menu bar slides in
	 */
	protected Animation.AnimationListener listenerOn;

	/**
	 * The animation listener used when the menu bar slides out
	 */
	protected Animation.AnimationListener listenerOff;

	/** True while a menu bar animation is running */
	public boolean isStarted;

	/** The application instance */
	protected ForeverMapApplication mapApp;

	/** this flag is set to true when we send the user back to the map */
	protected boolean backToMap;

	/** the vertical scroll offset */
	protected static int scrollY;

	/** the current activity **/
	protected Activity currentActivity;

	/** The context of the last pressed search menu item */
	protected static String hardCodeMenuPressedContext;

	/** The flag used for start another activity */
	public boolean newActivityLaunched;

	/** The view that contains the menu bar */
	public RelativeLayout menuBar;

	/** The view that contains the menu bar background */
	protected View menuBarBackground;

	/** The menu bar button */
	protected ImageView menuBarButton;

	/** The menu back button */
	protected ImageView backButton;

	/** True when a forced exit of all activities was requested */
	protected boolean mustCloseAllActivities;

	/** True when the current activity is the map */
	protected boolean isMap;

	/** True when the device has a small or normal screen */
	protected boolean runsOnSmallOrNormalScreen;

	/** A flag to notify that the menu is sliding back */
	protected boolean menuIsSlidingBack;

	/** The next activity intent */
	public Intent nextActivityIntent;

	/** The menu bar scroll view */
	protected ScrollView menuBarScrollView;

	/** The flag used for control hide/show menu button action */
	protected boolean menuMustTurnBack;

	/** The dialog view */
	protected DialogView dialogView = new DialogView();

	/** The sd card dialog */
	protected DialogView sdCardDialog;

	/** The menu bar inflater */
	protected LayoutInflater menuBarInflater;

	/** The preferences of the application. */
	public ApplicationPreferences preferences;

	/**
	 * The title shown in the top bar
	 */
	private TextView activityTitle;

	/**
	 * If the back should be displayed or the action button
	 */
	private boolean isBackButtonShowing;

	/**
	 * The separator between the activity title and the left icon
	 */
	private ImageView separator;

	/**
	 * Reads the forced-exit preference before anything else. When it is set, the screen either
	 * finishes at once, if the exit dialog was already answered, or shows that dialog. On that
	 * path screen-size detection and currentActivity are skipped, so currentActivity stays null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mapApp = (ForeverMapApplication) getApplicationContext();

		preferences = mapApp.getApplicationPreferences();

		mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");

		if (mustCloseAllActivities) {

			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}

		} else {

			// Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bucket. Small and
			// normal pick the phone menu layout, which overlays the content. Large and xlarge keep
			// the tablet layout, which has a separate background view and a close button.
			if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

				runsOnSmallOrNormalScreen = true;

			}

			// The menu handlers use currentActivity as the source of every recorded intent and as
			// the screen to finish after navigation.
			currentActivity = this;
		}

	}

	/**
	 * Handles the back button click
	 * 
	 * @param v
	 *            the back button view
	 */
	public void backButtonHandler(View v) {

		// While the bar is visible, back closes the menu instead of the screen. The scroll offset
		// is stored first so the menu reopens at the same place.
		if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {

			scrollY = menuBarScrollView.getScrollY();

			handleMenuAnimation(false);

		} else {
			finish();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the menu whenever the screen pauses. If the bar was never built, this call builds
		// it first, then finds it GONE and does nothing more.
		handleMenuAnimation(false);
		// Releases this screen from the shared shake listener while it is not in the foreground.
		ShakeListener.getInstance().detachActivity();
	}

	/**
	 * Handles the showing and hiding of the menu bar
	 * 
	 * @param turnOn
	 *            true to show the menu bar, false to hide it
	 */
	protected void handleMenuAnimation(boolean turnOn) {

		// Must run first so that menuBar, the scroll view and both listeners exist. After the
		// first call per activity it returns immediately.
		initializeMenuBar();

		// isStarted is true from a listener's onAnimationStart until its onAnimationEnd, so any
		// call made mid-slide is ignored. Only a hidden bar with turnOn true opens. A visible bar
		// closes whatever turnOn is, so calling with true while it is open toggles it shut. A
		// hidden bar with turnOn false is left alone.
		if (!isStarted) {
			if (menuBar.getVisibility() == View.GONE && turnOn) {

				// Re-marks the Settings item each time the bar opens.
				initializeTheSelectedMenuItem();

				menuIsSlidingBack = false;

				// On tablets the close button takes the place of whichever top-bar button is
				// showing. The hide branch uses isBackButtonShowing to restore that same button.
				if (!runsOnSmallOrNormalScreen) {
					findViewById(R.id.close_button).setVisibility(View.VISIBLE);
					if (!isBackButtonShowing) {
						menuBarButton.setVisibility(View.GONE);
					} else {
						backButton.setVisibility(View.GONE);
					}
				}

				if (!runsOnSmallOrNormalScreen) {
					menuBarBackground.setVisibility(View.VISIBLE);
				} else {
					// Phones have no background view, so the bar is raised above the content it
					// overlays.
					menuBar.bringToFront();
				}

				// The scrollbar stays hidden while the bar opens. The scroll view's touch listener
				// turns it back on at the first touch.
				menuBarScrollView.setVerticalScrollBarEnabled(false);

				// On the address search screen, focus is cleared and re-requested on the focused
				// field. An autocomplete field's dropdown height is set to 0 so its suggestions
				// stay collapsed while the menu is open. The city row's selected state is read
				// beforehand and set again afterwards.
				if (currentActivity instanceof AddressSearchActivity && getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
					RelativeLayout cityRow = (RelativeLayout) findViewById(R.id.city_row);
					boolean citySelected = cityRow.isSelected();
					EditText focusedText = (EditText) getCurrentFocus();
					focusedText.clearFocus();
					focusedText.requestFocus();
					if (focusedText instanceof AutoCompleteTextView) {
						((AutoCompleteTextView) focusedText).setDropDownHeight(0);
					}
					if (citySelected) {
						cityRow.setSelected(true);
					}
				}

				// After a logout, a 1 ms slide from 0 to 0 shows the bar with no visible motion.
				// Otherwise the bar slides from minus its measured width to 0 over 250 ms; a width
				// of 300 gives a slide from -300 to 0.
				if (currentActivity instanceof LogoutActivity && LogoutActivity.loggedOut) {
					slideAnimation(menuBar, 0, 0, 0, 0, 1, listenerOn);
				} else {
					slideAnimation(menuBar, -menuBar.getMeasuredWidth(), 0, 0, 0, 250, listenerOn);
				}
			} else if (menuBar.getVisibility() != View.GONE) {

				// Blocks handleMenuItemsClick until the next open resets this flag.
				menuIsSlidingBack = true;

				// Restores the WRAP_CONTENT dropdown height that the open branch set to 0.
				if (getCurrentFocus() != null && getCurrentFocus() instanceof AutoCompleteTextView) {
					((AutoCompleteTextView) getCurrentFocus()).setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				}

				if (!runsOnSmallOrNormalScreen) {
					findViewById(R.id.close_button).setVisibility(View.GONE);
					if (isBackButtonShowing) {
						backButton.setVisibility(View.VISIBLE);
					} else {
						menuBarButton.setVisibility(View.VISIBLE);
					}
				}
				
				// Slides from 0 to minus the measured width in 100 ms. listenerOff hides the bar
				// only when the slide ends, and then carries out any pending navigation.
				slideAnimation(menuBar, 0, -menuBar.getMeasuredWidth(), 0, 0, 100, listenerOff);

				scrollY = menuBarScrollView.getScrollY();

			}
		}
	}

	/**
	 * Initializes the menuBar
	 */
	public void initializeMenuBar() {

		// Builds everything once per activity instance. Later calls do nothing because menuBar is
		// then non-null.
		if (menuBar == null) {

			LayoutInflater menuBarInflater = getLayoutInflater();

			// The phone layout is chosen for small and normal screens, the menu bar layout for
			// larger ones.
			menuBar = (RelativeLayout) menuBarInflater.inflate(runsOnSmallOrNormalScreen ? R.layout.element_phone_menu : R.layout.element_menu_bar, null, false);

			// On devices detected by ForeverMapUtils.isNookDevice, two item labels are replaced
			// with alternate strings.
			if (ForeverMapUtils.isNookDevice()) {

				TextView tvUpgrades = (TextView) menuBar.findViewById(R.id.menu_bar_text_map_upgrades);
				tvUpgrades.setText(getResources().getString(R.string.downloads_upgrades_label_nook));

				TextView tvMyMaps = (TextView) menuBar.findViewById(R.id.menu_bar_text_my_maps);
				tvMyMaps.setText(getResources().getString(R.string.menu_bar_item_installed_maps));

			}

			if (!runsOnSmallOrNormalScreen) {

				// On tablets a background view is placed below top_bar. It is added before the
				// bar, so the bar draws above it, and it stays hidden until the menu opens.
				menuBarBackground = menuBarInflater.inflate(R.layout.element_menu_bar_background, null, false);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.BELOW, R.id.top_bar);

				((RelativeLayout) findViewById(R.id.layout_root)).addView(menuBarBackground, params);

				menuBarBackground.setVisibility(View.GONE);
			}

			menuBar.setDrawingCacheEnabled(true);

			// The bar fills its parent. On tablets it starts below the top bar, while on phones it
			// covers the top bar too.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			if (!runsOnSmallOrNormalScreen) {
				params.addRule(RelativeLayout.BELOW, R.id.top_bar);
			}
			((RelativeLayout) findViewById(R.id.layout_root)).addView(menuBar, params);

			// This lookup goes through the activity, so it only works once the bar has been added
			// to layout_root.
			menuBarScrollView = (ScrollView) findViewById(R.id.menu_bar_scroll_view);

			if ("paid".equals("free") || "paid".equals("online")) {

				menuBar.findViewById(R.id.menu_bar_item_map_my_maps).setVisibility(View.GONE);
				menuBar.findViewById(R.id.menu_bar_item_map_downloads_status).setVisibility(View.GONE);

			} else if ("paid".equals("trial")) {

				menuBar.findViewById(R.id.menu_bar_item_map_my_maps).setVisibility(View.GONE);

				TextView tvUpgrades = (TextView) menuBar.findViewById(R.id.menu_bar_text_map_upgrades);

				tvUpgrades.setText(getResources().getString(R.string.downloads_upgrades_label_nook));
			}

			// The help item is kept only when the selected language is de, en or en_us.
			String locale = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getStringPreference("selectedLanguage");

			if (!locale.equals("de") && !locale.equals("en") && !locale.equals("en_us")) {
				menuBar.findViewById(R.id.menu_bar_item_more_help).setVisibility(View.GONE);
			}

			if (runsOnSmallOrNormalScreen) {
				findViewById(R.id.top_bar).setOnClickListener(null);
			}

			// Returning false leaves touch handling to the scroll view; the listener only
			// re-enables the scrollbar hidden on open.
			menuBarScrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					menuBarScrollView.setVerticalScrollBarEnabled(true);
					return false;
				}
			});

			// A measure spec of 0 means UNSPECIFIED with size 0, so the bar takes its natural
			// size. Its measured width later sets how far each slide travels.
			menuBar.measure(0, 0);

			// Starts GONE, which is the state handleMenuAnimation tests before it opens the bar.
			menuBar.setVisibility(View.GONE);

			if (!runsOnSmallOrNormalScreen) {
				View menuBarBackgroundView = findViewById(R.id.menu_bar_background_view);

				// A tap anywhere on the tablet background closes the menu and consumes the touch,
				// so nothing underneath gets it.
				menuBarBackgroundView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						handleMenuAnimation(false);

						return true;
					}
				});
			}

			menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);

			listenerOn = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The bar is made visible when the slide starts so it can be seen as it moves
					// in. The scroll offset is restored and the menu button is disabled until the
					// slide ends.
					menuBar.setVisibility(View.VISIBLE);

					setButtonsEnabled(false);

					setMenuBarScrollPosition();

					isStarted = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					setButtonsEnabled(true);

					isStarted = false;

				}
			};

			listenerOff = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					// The tablet background is hidden at the start of the close, while the bar
					// itself stays visible until the slide ends.
					setButtonsEnabled(false);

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

					setButtonsEnabled(true);

					// A TranslateAnimation only moves where the bar is drawn, so the bar stays
					// visible in its place until it is set to GONE here.
					menuBar.setVisibility(View.GONE);

					isStarted = false;

					// A pending intent takes precedence over backToMap. Unless isMap is set, the
					// current screen is finished and BaseActivity.destroysActivities(false) runs
					// before the recorded intent starts.
					if (newActivityLaunched) {
						newActivityLaunched = false;
						if (!isMap) {
							currentActivity.finish();
							BaseActivity.destroysActivities(false);
						}

						startActivity(nextActivityIntent);

					} else if (backToMap) {
						// Opens the map screen without finishing the current one.
						backToMap = false;
						startActivity(new Intent(PreferencesBaseActivity.this, MapWorkflowActivity.class));
					}
				}
			};

			initializeTheSelectedMenuItem();

		}

	}

	/**
	 * Display the alert dialog.
	 */
	public void displayUpdateDialog() {

		// Uses the static purchased-map list and reloads it from the DAO when it is null or empty.
		final MapDAO mapDao = ((ForeverMapApplication) getApplication()).getMapDAO();

		if (MapWorkflowActivity.purchasedMaps == null || MapWorkflowActivity.purchasedMaps.size() == 0) {
			MapWorkflowActivity.purchasedMaps = mapDao.getAllPurchasedMaps(false, null);
		}

		// The dialog appears only when at least one purchased map exists.
		if (MapWorkflowActivity.purchasedMaps != null && MapWorkflowActivity.purchasedMaps.size() > 0) {

			dialogView.createDialog(currentActivity, (byte) 6, getResources().getString(R.string.application_update_popup_title), getResources().getString(R.string.paid_application_update_maps_popup_message), new DialogHandler() {

				@Override
				public void handleDialog(byte dialogType, byte actionType, int... param) {

					// Action 12 shows a loading indicator and does the work on a background
					// thread, so the UI thread is not held by the sort, the queueing or the
					// database update.
					if (actionType == 12) {

						showLoadingIndicator(null, getString(R.string.loading_map_data_label));

						new Thread() {

							@Override
							public void run() {
								final List<String> mapCodes = new ArrayList<String>();
								// The selected-resources list is the lock shared with the download
								// code. Sorting, marking each map as state 1, queueing the maps
								// and creating the download thread all happen under it. A new
								// download thread starts only when none exists.
								synchronized (DownloadActivity.selectedResources) {

									Collections.sort(MapWorkflowActivity.purchasedMaps, new DownloadOrderComparator());

									for (DownloadResource map : MapWorkflowActivity.purchasedMaps) {
										mapCodes.add(map.getCode());

										if (map.getState() != 1) {
											map.setState((byte) 1);
										}
									}

									DownloadActivity.selectedResources.addAll(MapWorkflowActivity.purchasedMaps);

									if (DownloadActivity.downloadThread == null) {
										// Records the connection start time before the new
										// download thread starts.
										ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
										DownloadActivity.downloadThread = new ResourcesDownloadThread();
										DownloadActivity.downloadThread.start();
									}
								}

								// The database write runs after the lock is released, using the
								// codes collected under it.
								mapDao.updateStatesForMultipleMaps(mapCodes, "State", 1);

								// Cache files and each map's package are deleted on a further
								// thread, so the switch to the download status screen does not
								// wait for them.
								new Thread() {

									@Override
									public void run() {

										ForeverMapUtils.deleteCacheFiles(((ForeverMapApplication) currentActivity.getApplicationContext()), 0);

										for (String mapCode : mapCodes) {
											((ForeverMapApplication) getApplication()).getMapView().deletePackage(mapCode);
										}
									}
								}.start();

								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										// Clears the update flag and drops the static list so the
										// next call reloads it from the DAO. The indicator is then
										// hidden and the download status screen opens.
										preferences.setPreference("mapUpdateNeeded", false);
										preferences.savePreferences();

										MapWorkflowActivity.purchasedMaps = null;

										DisableLoadingIndicator();

										startActivity(new Intent(currentActivity, DownloadStatusesActivity.class));

									}
								});

							}
						}.start();

					} else if (actionType == 11) {

						dialogView.dismiss();

						// The flag is saved only when it changes, so the dialog's condition
						// survives a restart.
						if (!preferences.getBooleanPreference("mapUpdateNeeded")) {
							preferences.setPreference("mapUpdateNeeded", true);
							preferences.savePreferences();
						}

						// on cancel, reset the state of all purchased maps
						final List<String> mapCodes = new ArrayList<String>();

						for (DownloadResource map : MapWorkflowActivity.purchasedMaps) {

							mapCodes.add(map.getCode());

							// Every purchased map goes back to state 0, both in memory and in the
							// database below.
							map.setState((byte) 0);
						}

						mapDao.updateStatesForMultipleMaps(mapCodes, "State", 0);

					}
				}
			}, null, null, true, getResources().getString(R.string.cancel_label), getResources().getString(R.string.download_label_for_maps_update));
		}
	}

	private void setMenuBarScrollPosition() {

		// The map screen always opens the menu at the top, with the scroll view looked up again.
		// Every other screen restores the shared scrollY.
		if (currentActivity instanceof MapWorkflowActivity) {
			menuBarScrollView = (ScrollView) findViewById(R.id.menu_bar_scroll_view);
			menuBarScrollView.scrollTo(0, 0);

		} else {
			menuBarScrollView.scrollTo(0, scrollY);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes this class from BaseActivity's registry before the platform tears the screen
		// down.
		BaseActivity.removeActivity(getClass());
		super.onDestroy();
	}

	/**
	 * Checks if the current device has a gps module
	 * 
	 * @return true, if successful
	 */
	protected boolean hasGpsModule() {

		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// getAllProviders also lists disabled providers, so this reports whether GPS hardware
		// exists, not whether it is turned on. An empty list returns false.
		List<String> providers = locManager.getAllProviders();

		for (String currentProvider : providers) {

			if (currentProvider.equals(LocationManager.GPS_PROVIDER)) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Handles the menu button click
	 * 
	 * @param v
	 *            the menu button view
	 */
	public void menuButtonHandler(View v) {

		// Hides the keyboard first so it does not cover the bar. handleMenuAnimation(true)
		// toggles, so a second press while the bar is open closes it.
		hideKeyboard();

		handleMenuAnimation(true);

	}

	/**
	 * Hides keyboard.
	 */
	public void hideKeyboard() {
		View focusedView = getCurrentFocus();

		// Does nothing when no view has focus.
		if (focusedView != null) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);

		}

	}

	/**
	 * Menu animation slide
	 * 
	 * 
	 * @param target
	 *            View
	 * @param fromX
	 *            int
	 * @param toX
	 *            int
	 * @param fromY
	 *            int
	 * @param toY
	 *            int
	 * @param timer
	 *            int
	 * @param l
	 *            AnimationListener
	 */
	public static void slideAnimation(final ViewGroup target, int fromX, int toX, int fromY, int toY, int timer,
			Animation.AnimationListener l) {

		// A null target is ignored. The duration is in milliseconds with linear speed, and only
		// the drawn position moves, not the layout.
		if (target != null) {

			TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
			anim.setDuration(timer);
			anim.setInterpolator(new LinearInterpolator());
			if (l != null) {
				anim.setAnimationListener(l);
			}
			target.startAnimation(anim);
		}
	}

	public static boolean hasThisDeviceCompanyAPurchaseAPI() {

		// Returns false for a fixed list of Build.MODEL strings and true for every other model.
		// createLiteVersionOfflineDialog uses the result to choose between an EAN-based shop
		// intent and a market URI.
		if (android.os.Build.MODEL.equals("BNTV250") || android.os.Build.MODEL.equals("BNTV250A") || android.os.Build.MODEL.equals("BNRV200") || android.os.Build.MODEL.equals("BNTV400")
				|| android.os.Build.MODEL.equals("BNTV600") || android.os.Build.MODEL.equals("NOOKcolor")) {

			return false;
		}

		return true;
	}

	public void setButtonsEnabled(Boolean state) {
		// Only the menu button is toggled. The Boolean parameter is unboxed here.
		if (menuBarButton != null) {
			menuBarButton.setEnabled(state);
		}
	}

	/**
	 * Handles the menu bar item click
	 * 
	 * @param v
	 *            the clicked menu item
	 */
	public void handleMenuItemsClick(View v) {

		// Clicks made while the bar slides back are ignored.
		if (!menuIsSlidingBack) {
			final ForeverMapApplication mapApp = ((ForeverMapApplication) getApplication());
			// No branch of the switch resets this flag, so every accepted click closes the menu.
			menuMustTurnBack = true;

			// Each case only records nextActivityIntent with newActivityLaunched, or backToMap.
			// Navigation happens when the hide slide ends. Picking the item for the current screen
			// leaves the flags unchanged, so the menu simply closes.
			switch (v.getId()) {

				case R.id.menu_bar_item_map:

					if (!(currentActivity instanceof MapWorkflowActivity)) {
						backToMap = true;
						// newActivityLaunched is cleared because the close listener checks it
						// before backToMap.
						newActivityLaunched = false;
					}

				break;

				case R.id.menu_bar_item_navigate:

					if (!(currentActivity instanceof NavigateActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, NavigateActivity.class);
					}

				break;

				case R.id.menu_bar_item_functions_search:
					if (("paid".equals("free") || "paid".equals("online")) && !hasAppAccesToInternet()) {
						createLiteVersionOfflineDialog(1);
					} else {
						if (!(currentActivity instanceof AddressSearchActivity) && !(currentActivity instanceof OnboardAddressSearchActivity)) {
							newActivityLaunched = true;
							// The online address search is used only when the app is in online
							// status and internet is reachable; otherwise the onboard search
							// opens. Only the online path sets the shared search context to
							// "address".
							if (NetworkUtils.isApplicationInOnlineStatus(this) && NetworkUtils.isInternetAvailable(this)) {
								hardCodeMenuPressedContext = "address";
								nextActivityIntent = new Intent(currentActivity, AddressSearchActivity.class);
							} else {
								nextActivityIntent = new Intent(currentActivity, OnboardAddressSearchActivity.class);
							}
						}
					}

				break;

				case R.id.menu_bar_item_functions_local_search:

					if (("paid".equals("free") || "paid".equals("online")) && !hasAppAccesToInternet()) {
						createLiteVersionOfflineDialog(0);
					} else {

						if (!(currentActivity instanceof LocalSearchActivity)) {

							hardCodeMenuPressedContext = "localSearch";

							newActivityLaunched = true;

							nextActivityIntent = new Intent(currentActivity, LocalSearchActivity.class);
						}
					}

				break;

				case R.id.menu_bar_item_functions_category_search:

					if (!(currentActivity instanceof CategorySearchActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(this, CategorySearchActivity.class);
					}

				break;

				case R.id.menu_bar_item_functions_route:

					if (!(currentActivity instanceof RoutingActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, RoutingActivity.class);
					}

				break;

				case R.id.menu_bar_item_functions_coordinate:

					if (!(currentActivity instanceof CoordinateSearchActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, CoordinateSearchActivity.class);

						// Passes the map's current viewport center to the coordinate screen.
						nextActivityIntent.putExtra(ActivitiesRequestCodes.KEY_MAP_VIEWPORT_CENTER, ((ForeverMapApplication) getApplication()).getMapView().getViewportCenter());
					}

				break;

				case R.id.menu_bar_item_lists_recents:

					if (!(currentActivity instanceof RecentsActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, RecentsActivity.class);
					}

				break;

				case R.id.menu_bar_item_lists_favorites:

					if (!(currentActivity instanceof FavoritesActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, FavoritesActivity.class);
					}

				break;

				case R.id.menu_bar_item_lists_contacts:

					if (!(currentActivity instanceof ContactsActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, ContactsActivity.class);

						nextActivityIntent.putExtra(ActivitiesRequestCodes.KEY_REQUEST_CODE, 3);

					}

				break;

				case R.id.menu_bar_item_map_upgrades:
					if ("paid".equals("free") || "paid".equals("online") || "paid".equals("trial")) {

						BaseActivity.openMarketDialog(false);

					} else {

						// Skips navigation only when the download screen is already open with
						// entry point 2. The entry point is stored on the application before
						// startDownloadActivity(false) records the intent without starting it.
						if (!(currentActivity instanceof DownloadActivity && (mapApp.getDownloadEntryPoint() == 2))) {

							mapApp.setDownloadEntryPoint((byte) 2);

							startDownloadActivity(false);
						}
					}

				break;

				case R.id.menu_bar_item_map_my_maps:

					if ("google".equals("nook")) {
						if (!(currentActivity instanceof DownloadActivity && (mapApp.getDownloadEntryPoint() == 3))) {

							mapApp.setDownloadEntryPoint((byte) 3);

							startDownloadActivity(false);
						}

					} else {

						// Same check as for upgrades, but with entry point 1.
						if (!(currentActivity instanceof DownloadActivity && (mapApp.getDownloadEntryPoint() == 1))) {

							mapApp.setDownloadEntryPoint((byte) 1);

							startDownloadActivity(false);
						}

					}

				break;

				case R.id.menu_bar_item_map_downloads_status:

					if (!(currentActivity instanceof DownloadStatusesActivity)) {

						newActivityLaunched = true;

						nextActivityIntent = new Intent(currentActivity, DownloadStatusesActivity.class);

						nextActivityIntent.putExtra("fromApplicationMenu", true);

					}

				break;

				case R.id.menu_bar_item_share_location:
					if (!(currentActivity instanceof ShareActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, ShareActivity.class);
					}
				break;

				case R.id.menu_bar_item_more_settings:

					if (!(currentActivity instanceof PreferencesActivity)) {

						newActivityLaunched = true;
						nextActivityIntent = new Intent(currentActivity, PreferencesActivity.class);

					}

				break;

				case R.id.menu_bar_item_more_login:
					ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();

					// An empty stored username leads to the login screen, any other value to the
					// logout screen.
					if (app.getApplicationPreferences().getStringPreference("username").equals("")) {
						if (!(currentActivity instanceof LoginActivity)) {
							newActivityLaunched = true;
							nextActivityIntent = new Intent(currentActivity, LoginActivity.class);
						}
					} else {
						if (!(currentActivity instanceof LogoutActivity)) {
							newActivityLaunched = true;
							nextActivityIntent = new Intent(currentActivity, LogoutActivity.class);
						}
					}
				break;

				case R.id.menu_bar_item_more_help:
					if (!(currentActivity instanceof HelpActivity)) {
						nextActivityIntent = new Intent(currentActivity, HelpActivity.class);
						newActivityLaunched = true;
					}
				break;
				case R.id.menu_bar_item_more_feedback:
					if (!(currentActivity instanceof FeedbackActivity)) {
						nextActivityIntent = new Intent(currentActivity, FeedbackActivity.class);
						newActivityLaunched = true;
					}
				break;
				case R.id.menu_bar_item_more_reported_bugs:
					if (!(currentActivity instanceof ReportedBugsActivity)) {
						nextActivityIntent = new Intent(currentActivity, ReportedBugsActivity.class);
						newActivityLaunched = true;
					}
				break;
				case R.id.menu_bar_item_more_about:
					if (!(currentActivity instanceof AboutActivity)) {
						nextActivityIntent = new Intent(currentActivity, AboutActivity.class);
						newActivityLaunched = true;
					}
				break;

			}

			// The offset is saved before the hide begins, so the next screen's menu opens at the
			// same position.
			scrollY = menuBarScrollView.getScrollY();

			if (menuMustTurnBack) {
				handleMenuAnimation(false);
			}

			// Highlight the clicked item instead of the Settings item
			if (R.id.menu_bar_item_more_settings != v.getId()) {

				findViewById(R.id.menu_bar_item_more_settings).setBackgroundResource(R.drawable.menu_bar_item_selector);

				v.setBackgroundResource(R.drawable.menu_bar_indicator_selector);
				// The clicked item's id is stored on the application.
				mapApp.setLastSelectedMenuItemId(v.getId());
			}
			
			// On the map screen in onboard address browser mode, the UI switches back to plain map
			// mode.
			if (currentActivity instanceof MapWorkflowActivity) {
 				ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
 				if (app.isInOnboardAddressBrowserMode()) {
 					((MapWorkflowActivity)currentActivity).changeUiToMapMode();
 				}
			}

		}

	}

	public boolean hasAppAccesToInternet() {

		// Returns true only when internet is available, Wi-Fi is enabled and the
		// networkConnectivityStatusEnabled preference is set. Mobile data alone gives false.
		boolean status = ((ForeverMapApplication) getApplication()).getApplicationPreferences().getBooleanPreference("networkConnectivityStatusEnabled");

		if ((NetworkUtils.isInternetAvailable(this) && NetworkUtils.isWiFiEnabled(this)) && status) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Sets the locale.
	 */
	public void setLocale() {
		// get the application instance
		ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();

		// get the selected language
		String languageCode = mapApp.getSelectedLanguage();

		// make the selected language the default locale
		Locale locale = new Locale(languageCode);

		// Changes the process-wide default locale; a stored code of de gives new Locale("de").
		Locale.setDefault(locale);

		// reset the configuration
		Configuration config = new Configuration();
		config.locale = locale;

		// A new, empty Configuration carrying only the locale is applied to the base resources,
		// keeping the current display metrics.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the chosen language after every configuration change, so a change reported by
		// the system does not bring back another locale.
		setLocale();
	}

	/**
	 * Creates the lite version offline dialog.
	 * 
	 * @param typeOfDialog
	 *            the type of dialog
	 */
	public void createLiteVersionOfflineDialog(int typeOfDialog) {

		// Types other than 0, 1 and 2 leave the title empty. Type 2 also replaces the message.
		String title = "";
		String message;

		if ("paid".equals("trial")) {
			message = getResources().getString(R.string.free_dialog_message_light_google);
		} else {
			message = getResources().getString(R.string.free_dialog_message);
		}

		switch (typeOfDialog) {

		case 0:
			title = getResources().getString(R.string.free_dialog_local_search_title);
			break;
		case 1:
			title = getResources().getString(R.string.free_dialog_address_search_title);
			break;
		case 2:
			title = getResources().getString(R.string.free_dialog_category_search_title);

			if ("paid".equals("trial")) {
				message = getResources().getString(R.string.free_dialog_message_category_light_google);
			} else {
				message = getResources().getString(R.string.free_dialog_message_category);
			}

			break;
		}

		dialogView.createDialog(this, (byte) 6, title, message, new DialogHandler() {

			@Override
			public void handleDialog(byte dialogType, byte actionType, int... param) {

				// Action 12 opens a store page and then dismisses the dialog. Action 11 goes to
				// liteDialogNegativeAction.
				if (actionType == 12) {

					if (!hasThisDeviceCompanyAPurchaseAPI()) {

						// readEANCode blocks its caller until the network read finishes. A null
						// result, from being offline, from an error or from an empty reply, shows
						// a toast instead of the shop intent.
						String eanCode = readEANCode("http://ean.example/3.0/ean_market_nook.txt");

						if (eanCode != null) {
							// open the shop page of the application based on its EAN number
							Intent i = new Intent();
							i.setAction("com.bn.sdk.shop.details");
							i.putExtra("product_details_ean", eanCode);
							startActivity(i);
						} else {

							Toast.makeText(currentActivity, getResources().getString(R.string.ean_error), Toast.LENGTH_LONG).show();
						}

					} else {

						// Devices not in the model list get a market details URI for the
						// application's package.
						Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zentatec.forevermap"));
						startActivity(browse);
					}

					dialogView.dismiss();

				} else if (actionType == 11) {

					liteDialogNegativeAction();
				}
			}
		}, null, null, false, getString(R.string.cancel_label), getString(R.string.market_label));

	}

	public void liteDialogNegativeAction() {
		// Runs for action 11 of the offline dialog and only dismisses it.
		dialogView.dismiss();
	}

	/**
	 * Read eancode from server.
	 * 
	 * @param nookEANUrl
	 *            the address to read the EAN code from
	 * @return the EAN code, or null if none was read
	 */
	public String readEANCode(final String nookEANUrl) {

		// The worker appends to this builder, and join() makes its contents visible to the caller.
		// Lines are joined with no separator, so a reply of "12\n34" yields "1234".
		final StringBuilder builder = new StringBuilder();

		// When the app is not in online status, no request is made and null is returned.
		if (NetworkUtils.isApplicationInOnlineStatus(this)) {

			Thread thread = new Thread() {

				@Override
				public void run() {
					BufferedReader in = null;
					try {

						URL url = new URL(nookEANUrl);

						if (url != null) {

							in = new BufferedReader(new InputStreamReader(url.openStream()));
							String line;

							while ((line = in.readLine()) != null) {
								builder.append(line);
							}
						}

					} catch (MalformedURLException exception) {

						Logging.writeLog("PreferencesBaseActivity", "MalformedURLException when trying to read EAN from server!", 3);

					} catch (IOException exception) {

						Logging.writeLog("PreferencesBaseActivity", "IOException when trying to read EAN from server!", 3);

					} finally {

						if (in != null) {

							try {
								in.close();
							} catch (IOException exception) {

								Logging.writeLog("PreferencesBaseActivity", "IOException when trying to close the buffered reader!", 3);
							}
						}
					}

				}
			};

			thread.start();

			try {
				// The network read runs on its own thread, but the caller waits for it here. If
				// the wait is interrupted, whatever was read so far is used.
				thread.join();
			} catch (InterruptedException e) {

				Logging.writeLog("PreferencesBaseActivity", "Thread that reads the EAN was interrupted!", 3);
			}
		}

		String eanCodeResult = builder.toString();

		// An empty result becomes null, which covers offline status, logged exceptions and an
		// empty reply alike.
		if (eanCodeResult.equals("")) {
			eanCodeResult = null;
		}

		return eanCodeResult;
	}

	/**
	 * Start download activity.
	 * 
	 * @param directStart
	 *            the direct start
	 */
	public void startDownloadActivity(boolean directStart) {
		// With directStart false, the intent waits for the menu-close listener to start it. With
		// true, it starts at once.
		newActivityLaunched = true;
		nextActivityIntent = new Intent(currentActivity, DownloadActivity.class);
		if (directStart) {
			startActivity(nextActivityIntent);
		}
	}

	/**
	 * Dismisses the loading indicator.
	 */
	protected void DisableLoadingIndicator() {

		// Dismisses the shared dialogView, so any dialog it currently holds closes, not only a
		// loading indicator.
		dialogView.dismiss();

	}

	/**
	 * start loading indicator
	 * 
	 * @param indicTitle
	 * @param indicMessage
	 */
	protected void showLoadingIndicator(String indicTitle, String indicMessage) {

		// On tablets the title is dropped and only the message is shown.
		if (!runsOnSmallOrNormalScreen) {
			dialogView.createDialog(this, DialogView.LOADING_DIALOG, null, indicMessage, null, null, null, false, (String[]) null);
		} else {
			dialogView.createDialog(this, DialogView.LOADING_DIALOG, indicTitle, indicMessage, null, null, null, false, (String[]) null);
		}

	}

	/**
	 * Handles the functionality for map button.
	 * 
	 * @param v
	 *            the map button view
	 */
	public void handleMapButtonClick(View v) {

		// Hides the menu first. The hide also stores the scroll offset, which the next step
		// overwrites.
		handleMenuAnimation(false);

		// Resets the shared offset, which the hide has just stored, so the menu next opens at the
		// top.
		scrollY = 0;

		// Off the map screen, only backToMap is recorded, and the close listener opens the map. On
		// the map screen, onboard address browser mode is switched back to map mode.
		if (!isMap) {

			backToMap = true;
			newActivityLaunched = false;

		} else {
			ForeverMapApplication app = (ForeverMapApplication) getApplicationContext();
			if (app.isInOnboardAddressBrowserMode()) {
				((MapWorkflowActivity) currentActivity).changeUiToMapMode();
			}
		}

	}

	/**
	 * Shows the dialog that stops the downloads and closes the application
	 * when a forced exit was requested
	 */
	protected void showSDCardMountedDialog() {

		// only show one instance of the dialog
		if (!BaseActivity.sdCardIsShowing) {

			// The static flag is set before the dialog is built, so every other screen created
			// during a forced exit skips this dialog.
			BaseActivity.sdCardIsShowing = true;

			sdCardDialog = new DialogView();

			Resources resources = getResources();

			String message = resources.getString(R.string.message_exit_usb, resources.getString(R.string.app_name));

			sdCardDialog.createDialog(this, (byte) 6, resources.getString(R.string.title_exit_usb), message, new DialogHandler() {

				@Override
				public void handleDialog(byte dialogType, byte actionType, int... param) {

					// The only button stops any running download and install threads under the
					// shared lock. It then marks the dialog as answered, so later onCreate calls
					// just finish. Finally this screen finishes and every registered activity is
					// destroyed.
					if (actionType == 11) {

						synchronized (DownloadActivity.selectedResources) {

							if (DownloadActivity.downloadThread != null) {

								DownloadActivity.downloadThread.forceToStop();

							}

							if (DownloadActivity.installThread != null) {

								DownloadActivity.installThread.forceToStop();

							}
						}

						BaseActivity.sdCardDialogAlreadyShown = true;

						DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;

						finish();

						BaseActivity.destroysActivities(true);

					}

				}

			}, null, null, false, resources.getString(R.string.exit_label));

			sdCardDialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					boolean handled = false;

					// Back and search run the same exit path as the button, so the dialog cannot
					// be dismissed without exiting. Other keys stay unhandled.
					if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {

						synchronized (DownloadActivity.selectedResources) {

							if (DownloadActivity.downloadThread != null) {

								DownloadActivity.downloadThread.forceToStop();

							}

							if (DownloadActivity.installThread != null) {

								DownloadActivity.installThread.forceToStop();

							}
						}

						BaseActivity.sdCardDialogAlreadyShown = true;

						DownloadStatusesActivity.mustUpdateResourceInfoWhenConnectionLost = false;

						finish();

						BaseActivity.destroysActivities(true);

						handled = true;
					}

					return handled;
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// Back with the bar visible closes the menu and returns true without calling super. With
		// the bar hidden, back falls through to super and leaves the screen as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && menuBar != null && (menuBar.getVisibility() == View.VISIBLE)) {

			scrollY = menuBarScrollView.getScrollY();

			handleMenuAnimation(false);

		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				// A null bar is built and opened by handleMenuAnimation(true), and a hidden one
				// opens. A visible one closes.
				if (menuBar == null) {
					handleMenuAnimation(true);
				} else {
					if (menuBar.getVisibility() == View.VISIBLE) {
						handleMenuAnimation(false);
					} else {
						handleMenuAnimation(true);
					}
				}

				hideKeyboard();

				// menuBarScrollView exists here because handleMenuAnimation has just run
				// initializeMenuBar.
				scrollY = menuBarScrollView.getScrollY();

			}

			// The menu key and every key other than back-with-menu-open still reach the platform
			// handler.
			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}
	
	/**
	 * Sets the title of the activity, displayed in the top bar
	 * @param title The title to be displayed on the top bar. 
	 * If title is null, the title and its separator are hidden
	 */
	public void setActivityTitle(String title) {
		// Both views are looked up once, on the first call.
		if (activityTitle == null) {
			activityTitle = (TextView) findViewById(R.id.activity_title);
			separator = (ImageView) findViewById(R.id.separator);
		}
		if (title == null) {
			activityTitle.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
 		} else {
 			separator.setVisibility(View.VISIBLE);
 			activityTitle.setVisibility(View.VISIBLE);
			activityTitle.setText(title);
		}
	}

	/**
	 * Shows the back button or the action button based on showIt parameter
	 * @param showIt has the value true if back button will be displayed, false otherwise
	 */
	public void showBackButton(boolean showIt) {
		// Both views are looked up again on each call. The stored flag decides which button
		// menuBackButtonHandler acts for and which one a closing menu restores on tablets.
		isBackButtonShowing = showIt;
		menuBarButton = (ImageView) findViewById(R.id.menu_bar_button);
		backButton = (ImageView) findViewById(R.id.back_button);
		if (showIt) {
			menuBarButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		} else {
			menuBarButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 
	 * @param v Can be either a back button or an action button view
	 */
	public void menuBackButtonHandler(View v) {
		// A single click target serves both buttons, dispatched by the last showBackButton call.
		if (isBackButtonShowing) {
			backButtonHandler(v);
		} else {
			menuButtonHandler(v);
		}
	}
	
	/**
	 * Marks the settings item as the selected menu item.
	 */
	public void initializeTheSelectedMenuItem() {
		
		// Requires menuBar to be built. It only sets the Settings item's indicator and does not
		// reset other items.
		menuBar.findViewById(R.id.menu_bar_item_more_settings).setBackgroundResource(R.drawable.menu_bar_indicator_selector);
		
	}
}
