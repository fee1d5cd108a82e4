package com.zentatec.forevermapng.http.sync;

import android.os.AsyncTask;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.jsonparsing.FavoritesSyncParsingData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Superclass for bookmark sync requests, such as {@link UpdateFavoriteTask}
 * 
 */
public class SyncFavoritesTask extends AsyncTask<HttpPost, Void, HttpResponse> {

	public static final String TAG = "BookmarkRequest";

	/** Request types */
	public static final String CSP_CREATE_BOOKMARK = "createBookmark";
	public static final String CSP_RETRIEVE_BOOKMARK = "retrieveBookmark";
	public static final String CSP_LIST_BOOKMARKS = "listBookmarks";
	public static final String CSP_UPDATE_BOOKMARK = "updateBookmark";
	public static final String CSP_DELETE_BOOKMARK = "deleteBookmark";
	public static final String CSP_SYNC_BOOKMARKS = "syncBookmarks";

	/**
	 * The status code that comes with the HTTP response from the server.
	 */
	protected int statusCode;

	/**
	 * Code retrieved from the JSON response of a bookmark request. Provides
	 * information about a request's success or error.
	 */
	protected int apiCode;

	/**
	 * The request parameters list that is set for every bookmark request
	 */
	private List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

	/**
	 * Parses the JSON response from server (usually occurs after a request has
	 * finished)
	 */
	protected FavoritesSyncParsingData parser = new FavoritesSyncParsingData();

	/** The request type -> one of the CSP_* constants */
	private String requestType;

	/**
	 * Whether a login may be attempted when the server rejects the session.
	 */
	private boolean allowLogin;

	/**
	 * Subclasses check this after a 401 to decide whether to log in and retry.
	 */
	public boolean isLoginAllowed() {
		return allowLogin;
	}

	/**
	 * @param allowLogin
	 *            - whether a login may be attempted when the server rejects
	 *            the session
	 */
	public SyncFavoritesTask(boolean allowLogin) {
		this.allowLogin = allowLogin;
	}

	/**
	 * Sets the request type for the request. If it is called with a new value,
	 * the old one is deleted.
	 * 
	 * @param requestType
	 *            - the request type; it is one of the CSP_* constants
	 */
	public void setRequestType(String requestType) {
		// Must be set before run(). It selects the CSP URL and tells the parser how to read the
		// response.
		this.requestType = requestType;
	}

	/**
	 * Adds a new parameter to the current request parameters list.
	 * 
	 * @param paramIdentifier
	 *            - the parameter identifier, as it should appear in the URL
	 * @param paramValue
	 *            - the parameter value
	 */
	public void addRequestParam(String paramIdentifier, String paramValue) {
		// Parameters only accumulate and are never cleared. A repeated identifier is sent twice.
		requestParams.add(new BasicNameValuePair(paramIdentifier, paramValue));
		Logging.writeLog(TAG, " - param: " + paramIdentifier + " -> " + paramValue, 3);
	}

	/**
	 * Builds the connection URL based on the given request type, then makes it
	 * a POST HTTP request and sets the parameters and the headers needed for it.
	 */
	public void run() {
		String connectionUrl = HTTPRequest.getInstance().getCSPConnectionUrlBase(requestType);
		HttpPost request = new HttpPost(connectionUrl);

		try {
			// Parameters are form-encoded as UTF-8. If that fails, the exception is only printed
			// and the request is never executed.
			request.setEntity(new UrlEncodedFormEntity(requestParams, "UTF-8"));

			ForeverMapUtils.addFCDHeaderToRequest(request);

			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			Logging.writeLog(TAG, " - using sessionid", 3);
			// The session is passed as a cookie from the stored "sessionid". After a failed login
			// this is sent as an empty value.
			request.addHeader("Cookie", "JSESSIONID="
					+ ((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
							.getApplicationPreferences().getStringPreference("sessionid"));

			Logging.writeLog(TAG, " > request URL: " + connectionUrl, 3);
			// An AsyncTask can be executed only once, so run() works once per instance. A retry
			// needs a new task.
			execute(request);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected HttpResponse doInBackground(HttpPost... requests) {
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are 3000 ms each. A timeout surfaces as an IOException,
		// leaving response null.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpResponse response = null;
		try {
			response = httpclient.execute(requests[0]);
			// Parsing runs here on the background thread, so statusCode and apiCode are set before
			// onPostExecute reads them. If execute throws, neither is updated and statusCode stays
			// 0.
			serverRequestFinished(response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}

	/**
	 * Stores the status code of the server response and, on success, parses
	 * its content
	 * 
	 * @param response
	 *            - the http response
	 */
	protected void serverRequestFinished(HttpResponse response) {

		statusCode = response.getStatusLine().getStatusCode();
		// Only a 200 body is parsed. For other statuses apiCode keeps its previous value, 0 by
		// default.
		if (statusCode == HttpStatus.SC_OK) {
			try {
				parser.parseResponseData(response.getEntity().getContent(), requestType);
				apiCode = parser.getResponseStatus().getApiCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
