package com.zentatec.forevermapng.http.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.fcd.FCDTripRecorder;
import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Task for sending rates
 * */
public class SendRatingTask extends AsyncTask<Void, Void, HttpResponse> {
	/** The TAG constant */
	private static final String TAG = "SendRatingTask";
	/**
	 * Constant for pattern used to format coordinates
	 */
	public static final String COORDINATES_DECIMAL_FORMAT_PATTERN = "#.####";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_AVOID_TOLL_ROADS = "toll";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_AVOID_HIGHWAYS = "highways";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_SYSTEM_HYBRID = "HYBRID";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_SYSTEM_ONBOARD = "ONBOARD";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_SYSTEM = "routeSystem";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_SYSTEM_OFFBOARD = "OFFBOARD";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_MODE_CAR_SHORTEST = "carShortest";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_MODE_CAR_FASTEST = "carFastest";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_MODE_CAR_EFFICIENT = "carFastestOsmPlus";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ROUTE_MODE = "profile";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_COMMAND_KEY = "command";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_START_KEY = "start";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_DEST_KEY = "dest";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_RATING_ID_KEY = "routeRating";
	/**
	 * Constant used in the route rating request
	 */
	public static final String ROUTE_FCD_TRIP_ID = "fcdTripId";
	
	/**
	 * Value sent under the API_KEY_ID parameter of every rating request built by this task.
	 */
	private static String API_KEY = "YOUR_API_KEY";
	/** key used for API key parameter */
	private static String API_KEY_ID = "API_KEY";
	/** application instance */
	private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
			.getApplicationContext();
	/** user's rate */
	private float rate;
	/** the url used for sending server request */
	private String url;
	
	/**
	 * Constructor
	 * @param usersRate
	 * 			- the rate that the user gave
	 * @param destinationPlaceLat
	 * 			- latitude of final point of the itinerary
	 * @param destinationPlaceLong
	 * 			- longitude of final point of the itinerary
	 * @param startPlaceLat
	 * 			- latitude of start point of the itinerary
	 * @param startPlaceLong
	 * 			- longitude of start point of the itinerary
	 */
	public SendRatingTask(float usersRate, double destinationPlaceLat, double destinationPlaceLong,
			double startPlaceLat, double startPlaceLong) {
		
		// The rate is sent as Float.toString(rate), e.g. 4.5f becomes "routeRating=4.5".
		this.rate = usersRate;
		// Route system code is read once here and mapped to its request name by getRouteSystemId.
		int routeSystem = ForeverMapUtils.getRouteSystem();
		StringBuilder paramsUrl = new StringBuilder();
		StringBuilder connectionUrl = new StringBuilder();
		
		// Query is built as key=value pairs joined by "&", e.g.
		// "command=routeRating&routeRating=4.5&profile=carFastest&routeSystem=OFFBOARD&dest=52.5,13.4&...".
		// Start and destination are each a "lat,long" pair written with the default double
		// formatting.
		paramsUrl.append(ROUTE_RATING_COMMAND_KEY).append("=")
			.append(ROUTE_RATING_ID_KEY).append("&")
			.append(ROUTE_RATING_ID_KEY).append("=")
			.append(Float.toString(rate)).append("&")
			.append(ROUTE_RATING_ROUTE_MODE).append("=")
			.append(getRouteModeId()).append("&")
			.append(ROUTE_RATING_ROUTE_SYSTEM).append("=")
			.append(getRouteSystemId(routeSystem)).append("&")
			.append(ROUTE_RATING_DEST_KEY).append("=")
			.append(destinationPlaceLat).append(",")
			.append(destinationPlaceLong).append("&")
			.append(ROUTE_RATING_START_KEY).append("=")
			.append(startPlaceLat).append(",")
			.append(startPlaceLong).append("&")
			.append(API_KEY_ID).append("=")
			.append(API_KEY).append("&")
			.append(ROUTE_AVOID_HIGHWAYS).append("=")
			.append((mapApp.getApplicationPreferences().getBooleanPreference("avoidHighways") ? "no" : "yes")).append("&")
			.append(ROUTE_AVOID_TOLL_ROADS).append("=")
			.append((mapApp.getApplicationPreferences().getBooleanPreference("avoidTollRoads") ? "no" : "yes"));
		// fcdTripId is added only when navigationType is exactly "Real" and FCDEnabled is true;
		// otherwise the parameter is left out entirely.
		if (mapApp.getApplicationPreferences().getStringPreference("navigationType").equals("Real")
				&& mapApp.getApplicationPreferences().getBooleanPreference("FCDEnabled")) {
			paramsUrl.append("&").append(ROUTE_FCD_TRIP_ID).append("=")
					.append(FCDTripRecorder.lastFinishedTripId);
		}
		// The encoded parameters are appended straight after this base; no separator is added
		// here.
		connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(9));
		// ",:/=&" are left unencoded so the key=value&... structure and the "lat,long" pairs
		// survive. Other reserved characters are percent-encoded, e.g. a space becomes %20.
		// Digits, "." and "-" are unreserved, so coordinates pass through unchanged.
		connectionUrl.append(Uri.encode(paramsUrl.toString(), ",:/=&"));
		this.url = connectionUrl.toString();
		Logging.writeLog(TAG, "send rate request link= " + url, 0);
	}

	
	/**
	 * Get the currently route system ID
	 * @return the current route system
	 */
	private String getRouteSystemId(int routeSystem) {
		// Maps the route system code: 0 gives OFFBOARD, 1 ONBOARD, 2 HYBRID. Any other value falls
		// back to OFFBOARD.
		String result;
		switch (routeSystem) {
			case 0:
				result = ROUTE_RATING_ROUTE_SYSTEM_OFFBOARD;
				break;
			case 1:
				result = ROUTE_RATING_ROUTE_SYSTEM_ONBOARD;
				break;
			case 2:
				result = ROUTE_RATING_ROUTE_SYSTEM_HYBRID;
				break;
			default:
				result = ROUTE_RATING_ROUTE_SYSTEM_OFFBOARD;
				break;
		}
		return result;
	}

	
	/**
	 * Get the currently route mode ID
	 * @return the current route mode
	 */
	private String getRouteModeId() {
		String result;
		// parseInt throws NumberFormatException if routeProfile is not an integer string. Because
		// this is called from the constructor, the task is then never created. Unknown numbers
		// fall back to carFastest.
		int mode = Integer.parseInt(mapApp.getApplicationPreferences().getStringPreference("routeProfile"));
		switch (mode) {
			case 0:
				result = ROUTE_RATING_ROUTE_MODE_CAR_FASTEST;
				break;
			case 1:
				result = ROUTE_RATING_ROUTE_MODE_CAR_SHORTEST;
				break;
			case 2:
				result = ROUTE_RATING_ROUTE_MODE_CAR_EFFICIENT;
				break;
			default:
				result = ROUTE_RATING_ROUTE_MODE_CAR_FASTEST;
				break;
		}
		return result;
	}

	/**
		 * Do in background method
		 * @see android.os.AsyncTask#doInBackground(Object[])
		 */
	@Override
	protected HttpResponse doInBackground(Void... params) {

		// A new client is created per run. This runs off the UI thread, as AsyncTask requires for
		// network calls.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		
		// The FCD header must be added before execute, since the request is sent in the next step.
		ForeverMapUtils.addFCDHeaderToRequest(httpget);
		try {
			
			return httpclient.execute(httpget);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Any protocol or I/O failure yields null, which onPostExecute reports as a failed rating.
		return null;
	}
	/**
	 * On post execution method
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(HttpResponse result) {
		super.onPostExecute(result);
		// Only status 200 counts as success. Null and every other status, including other 2xx
		// codes, show the failure toast.
		if (result != null && result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Logging.writeLog(TAG,
					"Rate sent succesfully response= " + ServerStatusResponse.SERVER_RESPONSE_OK,
					0);
			// The toast uses whatever activity is current when the request ends, which may differ
			// from the one at construction.
			Toast.makeText(BaseActivity.currentActivity,
					BaseActivity.currentActivity.getResources().getString(
							R.string.thanks_for_rating), Toast.LENGTH_LONG).show();
		} else {
			Logging.writeLog(TAG, "Rate NOT sent succesfully", 0);
			Toast.makeText(BaseActivity.currentActivity,
					BaseActivity.currentActivity.getResources().getString(R.string.rating_failed),
					Toast.LENGTH_LONG).show();
		}

	}
}
