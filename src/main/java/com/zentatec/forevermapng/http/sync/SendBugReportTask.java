package com.zentatec.forevermapng.http.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class that sends a bug report to server
 */
public class SendBugReportTask extends AsyncTask<Void, Void, HttpResponse> {

    private static final String TAG = "SendBugReportTask";

    /**
     * One minute in milliseconds (60 * 1000 = 60000). setNavPositions keeps only positions
     * recorded within this window before now.
     */
    public static final int TIME_PERIOD_TO_CLEAR_NAV_POSITIONS_LIST = 60 * 1000;

    public static final String BUG_REPORT_POINT_Y_PARAM = "point.y";

    public static final String BUG_REPORT_POINT_X_PARAM = "point.x";

    public static final String BUG_REPORT_AUTHOR_NICKNAME_PARAM_DEF_VALUE = "mapmaker";

    public static final String BUG_REPORT_AUTHOR_PROVIDER_PARAM_DEF_VALUE = "mapmaker";

    public static final String BUG_REPORT_AUTHOR_USERID_PARAM = "author.userId";

    public static final String BUG_REPORT_AUTHOR_PROVIDER_PARAM = "author.provider";

    public static final String BUG_REPORT_AUTHOR_NICKNAME_PARAM = "author.nickname";

    public static final String BUG_REPORT_INSIDE_PARAMS_SEPARATOR = "+";

    public static final String BUG_REPORT_BUG_DESCRIPTION_PARAM = "bug.description";

    public static final String BUG_REPORT_IS_DEFAULT_DESCRIPTION_PARAM = "bug.isDefaultDescription";

    public static final String BUG_REPORT_BUG_TYPE_PARAM = "bug.type";

    public static final String BUG_REPORT_NAV_DEST_X_PARAM = "nav.dest.x";

    public static final String BUG_REPORT_NAV_DEST_Y_PARAM = "nav.dest.y";

    public static final String BUG_REPORT_NAV_APPLICATION_PARAM = "nav.application";

    public static final String BUG_REPORT_NAV_APPLICATION_PARAM_DEF_VALUE = "AndroidForeverMap";

    public static final String BUG_REPORT_NAV_ROUTES_PARAM = "nav.routes";

    public static final String BUG_REPORT_NAV_TRANSPORT_PARAM = "nav.transport";

    public static final String BUG_REPORT_ROUTE_MODE = "routeMode";

    public static final String BUG_REPORT_NAV_PROFILE_PARAM = "nav.profile";

    public static final String BUG_REPORT_NAV_CLIENTCC_PARAM = "nav.clientCc";

    public static final String BUG_REPORT_NAV_GPS_SOURCE_PARAM = "nav.gpsSource";

    public static final String BUG_REPORT_NAV_POSITIONS_PARAM = "nav.positions";

    /**
     * The Android release is appended to this value, so the device parameter reads "Android+"
     * followed by Build.VERSION.RELEASE. The '+' survives Uri.encode.
     */
    public static final String BUG_REPORT_NAV_DEVICE_PARAM_DEF_VALUE = "Android+";

    public static final String BUG_REPORT_NAV_DEVICE_PARAM = "nav.device";

    public static final String BUG_REPORT_NAV_ROUTES_VALUES_SEPARATOR = ";";

    public static final String BUG_REPORT_NAV_ROUTES_COORD_SEPARATOR = ",";

    public static final String BUG_REPORT_NAV_GPS_SOURCE_PARAM_DEF_VALUE = "internal";

    public static final String BUG_REPORT_ROUTE_MODE_CAR_FASTEST = "fast";

    public static final String BUG_REPORT_ROUTE_MODE_CAR_SHORTEST = "short";

    public static final String BUG_REPORT_ROUTE_MODE_PEDESTRIAN = "pedestrian";

    public static final String BUG_REPORT_ROUTE_MODE_CAR = "car";

    public static final String BUG_REPORT_AUTHOR_IP_PARAM = "author.ip";

    private ForeverMapApplication mapApp;

    public String bugType;

    public String bugDescription;

    public String speedLimit;

    public String clientCC;

    public String speedLimitUnit;

    public boolean isDefaultDescription;

    public String navPositions;

    public String navRoutes;

    private double navigationDestX;

    private double navigationDestY;

    private String url;

    /**
     * Constructor of the task used for sending the bug report
     * 
     * @param navDestX
     *            the X coordinate of navigation destination
     * @param navDestY
     *            the Y coordinate of navigation destination
     */
    public SendBugReportTask(double navDestX, double navDestY) {
        // The application comes from the current activity, which must be showing when the task is
        // created. The toasts in onPostExecute also depend on it.
        mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        this.navigationDestX = navDestX;
        this.navigationDestY = navDestY;
    }

    /**
     * Builds the URL that will be used for sending the bug report to the server
     * 
     * @return the URL
     */
    private String generateSendBugUrl() {

        String routeModeTransport = getRouteModeTransportId(mapApp.getApplicationPreferences().getIntPreference(
                "routingType"));
        String routeModeProfile = getRouteModeProfileId(mapApp.getApplicationPreferences().getStringPreference(
                "routeProfile"));

        // if current user is not logged in, its account ID will be -1
        int userId = mapApp.getApplicationPreferences().getIntPreference("userAccount");

        String userNickname = mapApp.getApplicationPreferences().getStringPreference("username");
        if (userNickname == null || userNickname.equals("")) {
            userNickname = BUG_REPORT_AUTHOR_NICKNAME_PARAM_DEF_VALUE;
        }
        String ipAddress = ForeverMapUtils.getLocalIpAddress();

        // The typed description is percent-encoded first, so its own '&', '=', '+' and ';' stay
        // text. The speed limit is sent only when both parts are set. It is prepended to the
        // description, so 50 and km/h turn "text" into "50km/h+text". This changes the field
        // itself, so the URL is built once per task, in onPreExecute.
        bugDescription = Uri.encode(bugDescription);
        if (speedLimit != null && speedLimitUnit != null) {
            bugDescription = speedLimit + speedLimitUnit + BUG_REPORT_INSIDE_PARAMS_SEPARATOR + bugDescription;
        }

        StringBuilder paramsUrl = new StringBuilder();
        StringBuilder connectionUrl = new StringBuilder();

        // point.x carries the longitude and point.y the latitude of the last user position, which
        // must be set before the report is built.
        paramsUrl.append(BUG_REPORT_IS_DEFAULT_DESCRIPTION_PARAM).append("=")
                .append(Boolean.toString(isDefaultDescription)).append("&").append(BUG_REPORT_BUG_TYPE_PARAM)
                .append("=").append(bugType).append("&").append(BUG_REPORT_BUG_DESCRIPTION_PARAM).append("=")
                .append(bugDescription).append("&").append(BUG_REPORT_AUTHOR_NICKNAME_PARAM).append("=")
                .append(Uri.encode(userNickname)).append("&").append(BUG_REPORT_AUTHOR_PROVIDER_PARAM).append("=")
                .append(BUG_REPORT_AUTHOR_PROVIDER_PARAM_DEF_VALUE).append("&").append(BUG_REPORT_POINT_X_PARAM)
                .append("=").append(BaseActivity.lastUserPosition.getLongitude()).append("&")
                .append(BUG_REPORT_POINT_Y_PARAM).append("=").append(BaseActivity.lastUserPosition.getLatitude())
                .append("&").append(BUG_REPORT_NAV_DEVICE_PARAM).append("=")
                .append(BUG_REPORT_NAV_DEVICE_PARAM_DEF_VALUE + Build.VERSION.RELEASE).append("&")
                .append(BUG_REPORT_NAV_DEST_X_PARAM).append("=").append(navigationDestX).append("&")
                .append(BUG_REPORT_NAV_DEST_Y_PARAM).append("=").append(navigationDestY).append("&")
                .append(BUG_REPORT_NAV_APPLICATION_PARAM).append("=").append(BUG_REPORT_NAV_APPLICATION_PARAM_DEF_VALUE)
                .append("&").append(BUG_REPORT_NAV_ROUTES_PARAM).append("=").append(navRoutes);
        if (userId != -1) {
            paramsUrl.append("&").append(BUG_REPORT_AUTHOR_USERID_PARAM).append("=").append(userId);
        }
        if (ipAddress != null) {
            paramsUrl.append("&").append(BUG_REPORT_AUTHOR_IP_PARAM).append("=").append(ipAddress);
        }
        // Each optional parameter below is appended only when it has a value. An unknown transport
        // or an empty positions list leaves its parameter out.
        if (routeModeTransport != null) {
            paramsUrl.append("&").append(BUG_REPORT_NAV_TRANSPORT_PARAM).append("=").append(routeModeTransport);
        }
        if (routeModeProfile != null) {
            paramsUrl.append("&").append(BUG_REPORT_NAV_PROFILE_PARAM).append("=").append(routeModeProfile);
        }
        if (clientCC != null) {
            paramsUrl.append("&").append(BUG_REPORT_NAV_CLIENTCC_PARAM).append("=").append(clientCC);
        }
        if (navPositions != null && !navPositions.equals("")) {
            paramsUrl.append("&").append(BUG_REPORT_NAV_POSITIONS_PARAM).append("=").append(navPositions);
        }
        //define the status of the action for the URL 
        connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(10));
        // Characters in the allowed set pass through unencoded, so '=', '&', '+', ';' and ',' keep
        // their role as separators, and '%' keeps the escapes of the description and nickname,
        // which are encoded above. Everything else is percent-encoded.
        connectionUrl.append(Uri.encode(paramsUrl.toString(), ",:/=&+;%"));

        return connectionUrl.toString();
    }

    /**
     * Filter the GPS points and keep only those ones from last minute
     * 
     * @param posRecordMap
     *            the map with all recorded positions
     */
    public void setNavPositions(LinkedHashMap<Long, String> posRecordMap) {
        // A position is kept when it is at most 60000 ms older than now. The separator is switched
        // on only after something was kept, so the list never starts with ';'. Example: entries 90
        // s, 30 s and 10 s old keep only the last two, joined by ';'. If nothing is recent,
        // navPositions stays empty and nav.positions is not sent.
        long currTimestamp = System.currentTimeMillis();
        String valSeparator = "";
        navPositions = "";
        for (Long posTimeStamp : posRecordMap.keySet()) {
            if (currTimestamp - posTimeStamp <= TIME_PERIOD_TO_CLEAR_NAV_POSITIONS_LIST) {
                navPositions += valSeparator + posRecordMap.get(posTimeStamp);
            }
            if (!navPositions.equals("")) {
                valSeparator = BUG_REPORT_NAV_ROUTES_VALUES_SEPARATOR;
            }
        }
    }

    /**
     * Method that returns the route profile according to given stored value.
     * 
     * @param profileModeValue
     *            the stored route profile, an index into route_profile_list
     * @return the route profile value
     */
    private String getRouteModeProfileId(String profileModeValue) {

        // Index 0 of route_profile_list (fastest) maps to fast, and any other index reports
        // short. The stored profile must not be null.
        if (profileModeValue.equals("0")) {
            // fastest is selected
            return BUG_REPORT_ROUTE_MODE_CAR_FASTEST;
        }

        return BUG_REPORT_ROUTE_MODE_CAR_SHORTEST;
    }

    /**
     * Method that returns the ID for corresponding route transport
     * 
     * @param routeTransport
     *            the route transport
     * @return the route transport ID
     */
    private String getRouteModeTransportId(int routeTransport) {
        String transportId = null;
        // Types 0 and 1 both report car and 2 reports pedestrian. Any other value yields null, and
        // nav.transport is then left out.
        switch (routeTransport) {
        case 0:
        case 1:
            transportId = BUG_REPORT_ROUTE_MODE_CAR;
            break;
        case 2:
            transportId = BUG_REPORT_ROUTE_MODE_PEDESTRIAN;
            break;
        }

        return transportId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The URL is built on the UI thread before the request. Preferences and the last position
        // are read there, and doInBackground only sends it.
        url = generateSendBugUrl();
        Logging.writeLog(TAG, "send bug report link= " + url, 0);
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // All data travels in the URL query. The POST has no body.
        HttpPost request = new HttpPost(url);
        ForeverMapUtils.addFCDHeaderToRequest(request);
        try {
            return httpClient.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // A network failure returns null, which onPostExecute reports as failed.
        return null;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);
        // Only HTTP 200 counts as sent. The response body is not read.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            Logging.writeLog(TAG, "Bug report sent succesfully response= " + ServerStatusResponse.SERVER_RESPONSE_OK,
                    0);
            Toast.makeText(BaseActivity.currentActivity,
                    BaseActivity.currentActivity.getResources().getString(R.string.navigation_report_thanks),
                    Toast.LENGTH_LONG).show();
        } else {
            Logging.writeLog(TAG, "Bug report NOT sent succesfully", 0);
            Toast.makeText(BaseActivity.currentActivity,
                    BaseActivity.currentActivity.getResources().getString(R.string.navigation_report_failed),
                    Toast.LENGTH_LONG).show();
        }

    }
}
