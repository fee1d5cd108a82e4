/*
 * Logs the stored user in on the account server and leaves the reaction to subclasses. The
 * constructor reads the user name and password from the preferences and picks base URL type 8.
 * doInBackground posts them as a form and parses the JSON reply. On HTTP 200 with an OK API code,
 * onPostExecute saves the returned session id and calls executeOnSuccessfulLogin. A 200 with any
 * other API code, or a 401, calls executeOnFailedLogin. A null response or any other status calls
 * neither.
 */
package com.zentatec.forevermapng.http.sync;

import android.os.AsyncTask;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.jsonparsing.LoginJsonParsingData;

import java.io.IOException;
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

public abstract class LoginTask extends AsyncTask<Void, Void, HttpResponse> {

    /**
     * Called on the UI thread after the new session id has been saved.
     */
    public abstract void executeOnSuccessfulLogin();

    public abstract void executeOnFailedLogin();

    /**
     * Filled on the background thread and read in onPostExecute. It is protected so subclasses can
     * see the parsed fields.
     */
    protected LoginJsonParsingData parser = new LoginJsonParsingData();

    /**
     * Read at construction, so BaseActivity.currentActivity must be non-null when a LoginTask is
     * created.
     */
    private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
            .getApplicationContext();

    private String url;

    /**
     * Filled once in the constructor, so later changes to the stored credentials do not affect a
     * task that is already built.
     */
    private List<NameValuePair> credentials = new ArrayList<NameValuePair>();

    public LoginTask() {
        String username = mapApp.getApplicationPreferences().getStringPreference("username");
        String password = mapApp.getApplicationPreferences().getStringPreference("password");

        // the credentials go in the form-encoded body of the POST, not in the URL
        credentials.add(new BasicNameValuePair("auth.username", username));
        credentials.add(new BasicNameValuePair("auth.password", password));

        url = HTTPRequest.getInstance().getConnectionUrlBase(8);
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost loginRequest = new HttpPost(url);

        ForeverMapUtils.addFCDHeaderToRequest(loginRequest);

        try {
            // Inside the try because the UTF-8 form entity constructor can throw
            // UnsupportedEncodingException, an IOException.
            loginRequest.setEntity(new UrlEncodedFormEntity(credentials, "UTF-8"));
            HttpResponse response = httpClient.execute(loginRequest);
            // The body must be parsed here, before the finally block shuts the connection manager
            // down.
            parser.parseJsonData(response.getEntity().getContent());
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        // Only HTTP 200 and 401 lead to a callback. On a network failure subclasses hear nothing.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            if (parser.getStatusResponse().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                // Saved before the success callback so work started from it sees the new session
                // id.
                mapApp.getApplicationPreferences().setPreference("sessionid",
                        parser.getSessionId());
                mapApp.getApplicationPreferences().savePreferences();
                executeOnSuccessfulLogin();
            } else {
                executeOnFailedLogin();
            }
        } else if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            executeOnFailedLogin();
        }
    }
}
