/*
 * Fetches the bug reports filed under one user nickname and hands them to ReportedBugsActivity.
 * onPreExecute builds the URL on the UI thread, doInBackground sends the GET and parses the JSON
 * body into the bugs list, and onPostExecute delivers the list when the reply was HTTP 200.
 * Otherwise it shows a long toast.
 */
package com.zentatec.forevermapng.http.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.model.ReportedBug;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.ReportedBugsActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.jsonparsing.ReportedBugsJsonParsingData;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetReportedBugsTask extends AsyncTask<Void, Void, HttpResponse> {

	private String currentUser;

	/**
	 * Reset to null before each run and filled on the background thread.
	 */
	private List<ReportedBug> bugs;

	private String url;

	private static final String TAG = "GetReportedBugsTask";

	public GetReportedBugsTask(String user) {
		this.currentUser = user;
	}

	private String generateSendBugUrl() {
		StringBuilder paramsUrl = new StringBuilder();
		// The nickname is encoded on its own first, so a "&" or "=" in it becomes an escape and
		// cannot split the query. The whole string is then encoded again with "%" allowed, so
		// earlier escapes stay as they are: "a b" becomes "a%20b" and remains "a%20b".
		paramsUrl.append("author.nickname").append("=").append(Uri.encode(currentUser));

		return HTTPRequest.getInstance().getConnectionUrlBase(11)
				+ Uri.encode(paramsUrl.toString(), ",:/=&+;%");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		bugs = null;

		// Built on the UI thread before doInBackground reads it.
		url = generateSendBugUrl();

		Logging.writeLog(TAG,"send reported bugs link= " + url, 0);
	}

	@Override
	protected HttpResponse doInBackground(Void... params) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		ForeverMapUtils.addFCDHeaderToRequest(request);

		try {
			HttpResponse response = httpClient.execute(request);

			ReportedBugsJsonParsingData parser = new ReportedBugsJsonParsingData();
			// The body is parsed whatever the HTTP status, so bugs can be set even when
			// onPostExecute treats the reply as a failure.
			bugs = parser.parseJsonData(response.getEntity().getContent());

			return response;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike. The body has already been read by then, and
			// onPostExecute uses only the status line.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		super.onPostExecute(response);

		// A null response covers any network or protocol failure caught in doInBackground.
		if (response != null && response.getStatusLine().getStatusCode() ==  HttpStatus.SC_OK) {
			Logging.writeLog(TAG, "reported bugs request sent succesfully response= " + ServerStatusResponse.SERVER_RESPONSE_OK, 0);

			// The list is delivered only if the current activity is still ReportedBugsActivity;
			// otherwise it is dropped.
			if (BaseActivity.currentActivity instanceof ReportedBugsActivity) {
				((ReportedBugsActivity) BaseActivity.currentActivity).onReceivedReportedBugs(bugs);
			}
		} else {
			// Requires BaseActivity.currentActivity to be non-null when the task finishes.
			Toast.makeText(BaseActivity.currentActivity,  
					BaseActivity.currentActivity.getResources().getString(R.string.geocoder_dialog_title), 
					Toast.LENGTH_LONG).show();

			Logging.writeLog(TAG,"reported bugs request NOT sent succesfully", 0);
		}
	}

}
