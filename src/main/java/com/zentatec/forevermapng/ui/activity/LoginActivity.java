package com.zentatec.forevermapng.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.http.sync.MergeFavoritesTask;
import com.zentatec.forevermapng.ui.custom.view.DialogHandler;
import com.zentatec.forevermapng.ui.custom.view.DialogView;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.NetworkUtils;
import com.zentatec.forevermapng.util.jsonparsing.LoginJsonParsingData;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that handles the login of a user
 *
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Edit text for the user name
	 */
	private EditText usernameEditText;

	/**
	 * Edit text for the password
	 */
	private EditText passwordEditText;

	/**
	 * the user name
	 */
	private String username;

	/**
	 * the password
	 */
	private String password;

	/**
	 * if the 2 fields are filled
	 */
	private static final byte FIELDS_FILLED = 0;

	/**
	 * if the username's field is empty
	 */
	private static final byte EMPTY_USERNAME_FIELD = 1;

	/**
	 * if the password's field is empty
	 */
	private static final byte EMPTY_PASSWORD_FIELD = 2;

	/**
	 * preferences object used in this activity
	 */
	private ApplicationPreferences preferences;

	/**
	 * the session id obtained after login
	 */
	private String sessionId;

	/**
	 * login http request code
	 */
	private static final int HTTPCODE_BAD_REQUEST = 400;

	/**
	 * login http request code
	 */
	private static final int HTTPCODE_UNAUTHORIZED = 401;

	/**
	 * boolean set when dialog is shown
	 */
	private boolean dialogIsShown;

	/**
	 * the asynk task that logs the user
	 */
	private LoginTask loginTask;

	/**
	 * dialog shown by this activity
	 */
	private DialogView dialogView = new DialogView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		if (mustCloseAllActivities) {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			initalize();
			setActivityTitle(getResources().getString(R.string.menu_bar_item_zentatec_login));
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
	 * Initiates all the necessary variables and widgets
	 */
	public void initalize() {

		final TextView loginMessageText = (TextView) findViewById(R.id.login_message);
		loginMessageText.setText(Html.fromHtml(getResources().getString(R.string.login_layout_message)));
		loginMessageText.setMovementMethod(LinkMovementMethod.getInstance());

		usernameEditText = (EditText) findViewById(R.id.username_field);
		passwordEditText = (EditText) findViewById(R.id.password_field);
		passwordEditText.setTypeface(Typeface.DEFAULT);
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		preferences = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
		currentActivity = LoginActivity.this;

		addActivity(LoginActivity.this, LoginActivity.class);
		checkInternetConnection();
	}

	/**
	 * Shows a dialog asking for an internet connection when there is no connection or the application is in offline
	 * mode.
	 */
	public void showInternetConnectionDialog() {
		dialogView = new DialogView();
		final Resources resources = getResources();

		if (!NetworkUtils.isInternetAvailable(currentActivity) || !NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
			dialogView.createDialog(LoginActivity.this, (byte) 6, resources.getString(R.string.internet_required_message),
					null, new DialogHandler() {
						@Override
						public void handleDialog(byte dialogId, byte buttonId, int... args) {
							if (buttonId == 12) {
								checkInternetConnection();
							} else if (buttonId == DialogView.FIRST_BUTTON) {
								dialogView.dismiss();
								finish();
							}
						}
					}, null, null, false, resources.getString(R.string.cancel_label), resources.getString(R.string.ok_label)

					);
		}
	}

	/**
	 * When clicking on one of the items defined in the login activity
	 *
	 * @param view
	 */
	public void handleItemsClick(View view) {
		switch (view.getId()) {
		case R.id.login_button_blue:
			tryToLogin();
			break;

		default:
			break;
		}
	}

	/**
	 * checks if the 2 fields of username and password are filled
	 *
	 * @return 0 if both are filled, 1 if empty username field, 2 if empty password field
	 */
	private int areTextFieldsEmpty() {
		if (usernameEditText.getText().toString().equals("")) {
			return EMPTY_USERNAME_FIELD;
		} else if (passwordEditText.getText().toString().equals("")) {
			return EMPTY_PASSWORD_FIELD;
		} else {
			return FIELDS_FILLED;
		}
	}

	/**
	 * Checks if the username and password are introduced
	 */
	public void tryToLogin() {
		showInternetConnectionDialog();
		if (areTextFieldsEmpty() == FIELDS_FILLED) {
			username = usernameEditText.getText().toString();
			password = passwordEditText.getText().toString();

			loginTask = new LoginTask();
			loginTask.execute();

		} else if (areTextFieldsEmpty() == EMPTY_USERNAME_FIELD) {
			Toast.makeText(this, getResources().getString(R.string.username_missing), Toast.LENGTH_SHORT).show();
		} else if (areTextFieldsEmpty() == EMPTY_PASSWORD_FIELD) {
			Toast.makeText(this, getResources().getString(R.string.password_missing), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the username,password and sessionid (obtained after signing in ) in Preferences
	 */
	public void storeUserData() {
		preferences.setPreference("username", username);
		preferences.setPreference("password", password);
		preferences.setPreference("userAccount", LoginJsonParsingData.user_id);

		preferences.setPreference("sessionid", sessionId);
		preferences.savePreferences();
	}

	/**
	 * Checks if FMAP has internet connection
	 */
	public void checkInternetConnection() {

		if (!NetworkUtils.isInternetAvailable(LoginActivity.this)) {
			createNoInternetConnectionDialog();
		} else if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
			((BaseActivity) currentActivity).showOfflineModeDialog(false);
		} else {
			dialogView.dismiss();
		}
	}

	/**
	 * Logins a user
	 *
	 */
	class LoginTask extends AsyncTask<Void, Void, Void> {

		/**
		 * TAG for logging
		 */
		private static final String TAG = "LoginTask";

		/**
		 * the address of the connection
		 */
		private StringBuilder connectionUrl;

		/**
		 * the user name and password sent in the request's body
		 */
		private List<NameValuePair> credentials = new ArrayList<NameValuePair>();

		/**
		 * boolean set when the request is a bad one
		 */
		private boolean badRequest;

		/**
		 * boolean set when login is OK
		 */
		private boolean results_ok;

		/**
		 * boolean set when arguments are invalid
		 */
		private boolean invalid_arguments;

		/**
		 * boolean to know which dialog to show (depending on if this activity's caller was reported bugs activity
		 */
		private boolean fromReportedBugs;

		/**
		 * Constructor of this class
		 *
		 *
		 */
		public LoginTask() {

			connectionUrl = new StringBuilder();
			// the credentials go in the form-encoded body of the POST, not in the URL
			credentials.add(new BasicNameValuePair("auth.username", username));
			credentials.add(new BasicNameValuePair("auth.password", password));

			connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(8));
			badRequest = false;
			invalid_arguments = false;
			results_ok = false;

		}

		@Override
		protected Void doInBackground(Void... params) {
			if (((ForeverMapApplication) BaseActivity.currentActivity.getApplication()).getApplicationPreferences().getBooleanPreference(
					"networkConnectivityStatusEnabled")) {
				executeRequest();
			}
			return null;
		}

		/**
		 * Executes the login POST request
		 */
		private void executeRequest() {

			final DefaultHttpClient httpClient = new DefaultHttpClient();
			Logging.writeLog(TAG, "Sending the LOGIN request", 0);
			final HttpPost loginRequest = new HttpPost(connectionUrl.toString());
			ForeverMapUtils.addFCDHeaderToRequest(loginRequest);
			try {
				loginRequest.setEntity(new UrlEncodedFormEntity(credentials, "UTF-8"));
				final HttpResponse response = httpClient.execute(loginRequest);
				serverRequestFinished(response);

			} catch (UnknownHostException e) {
				e.printStackTrace();
				badRequest = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				badRequest = true;
			} catch (IOException e) {
				e.printStackTrace();
				badRequest = true;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * when http request is finished
		 *
		 * @param response
		 */
		private void serverRequestFinished(HttpResponse response) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final LoginJsonParsingData parsedData = new LoginJsonParsingData();
				try {
					parsedData.parseJsonData(response.getEntity().getContent());
					final ServerStatusResponse currentResponse = parsedData.getStatusResponse();

					if (!isCancelled() && currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
						sessionId = parsedData.getSessionId();
						results_ok = true;
						invalid_arguments = false;
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					badRequest = true;
				} catch (IOException e) {
					e.printStackTrace();
					badRequest = true;
				}
			} else if (response.getStatusLine().getStatusCode() == HTTPCODE_BAD_REQUEST || response.getStatusLine().getStatusCode() == HTTPCODE_UNAUTHORIZED) {
				results_ok = false;
				badRequest = true;
				invalid_arguments = true;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
				if (badRequest) {
					if (invalid_arguments) {
						Toast.makeText(
								BaseActivity.currentActivity,
								BaseActivity.currentActivity.getResources().getString(R.string.invalid_arguments_message),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (results_ok) {
						Toast.makeText(BaseActivity.currentActivity, BaseActivity.currentActivity.getResources().getString(R.string.login_successful),
								Toast.LENGTH_SHORT).show();
						storeUserData();

						fromReportedBugs = false;
						if (LoginActivity.this.getCallingActivity() != null) {
							fromReportedBugs = LoginActivity.this.getCallingActivity().getClassName().equals(ReportedBugsActivity.class.getName());

						}
						final Resources resources = getResources();
						final boolean favoritesIsEmpty = ((ForeverMapApplication) getApplication()).getFavorites().isEmpty();

						if (favoritesIsEmpty) {
							if (fromReportedBugs) {
								new MergeFavoritesTask(false).run(false);
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								finish();
								startActivity(new Intent(LoginActivity.this, FavoritesActivity.class));
							}
						} else {
							if (!isFinishing() && !dialogIsShown) {
								dialogIsShown = true;
								dialogView.createDialog(LoginActivity.this, (byte) 6, null, resources
										.getString(R.string.favorites_sync_dialog_text), new DialogHandler() {

									@Override
									public void handleDialog(byte dialogId, byte buttonId, int... args) {
										dialogView.dismiss();
										final Intent nextActivityIntent = new Intent(LoginActivity.this, FavoritesActivity.class);
										if (buttonId == DialogView.FIRST_BUTTON) {
											preferences.setPreference("username", "");
											preferences.setPreference("userAccount", -1);
											preferences.setPreference("password", "");
											preferences.setPreference("sessionid", "");
											preferences.savePreferences();
											usernameEditText.setText("");
											passwordEditText.setText("");
											dialogIsShown = false;
											if (fromReportedBugs) {
												setResult(Activity.RESULT_CANCELED);
												finish();
											}
										} else {
											if (fromReportedBugs) {
												new MergeFavoritesTask(false).run(false);
												setResult(Activity.RESULT_OK);
												finish();
											} else {
												finish();
												startActivity(nextActivityIntent);
											}
										}
									}
								}, null, null, false, resources.getString(R.string.sign_out_label),
										resources.getString(R.string.favorites_sync_merge_favorites_button_text));
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

	}

}
