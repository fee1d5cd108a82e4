package com.zentatec.forevermapng.http.sync;

import android.net.Uri;
import android.os.AsyncTask;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.jsonparsing.LoginJsonParsingData;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class LoginTask extends AsyncTask<Void, Void, HttpResponse> {

    public abstract void executeOnSuccessfulLogin();

    public abstract void executeOnFailedLogin();

    protected LoginJsonParsingData parser = new LoginJsonParsingData();

    private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
            .getApplicationContext();

    private String url;

    public LoginTask() {
        String username = mapApp.getApplicationPreferences().getStringPreference("username");
        String password = mapApp.getApplicationPreferences().getStringPreference("password");

        StringBuilder paramsUrl = new StringBuilder();
        paramsUrl.append("auth.username").append("=").append(username).append("&").append(
                "auth.password").append("=").append(
                password);

        url = HTTPRequest.getInstance().getConnectionUrlBase(
                8)
                + Uri.encode(paramsUrl.toString(),
                ":/=&");
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet searchRequest = new HttpGet(url.toString());

        ForeverMapUtils.addFCDHeaderToRequest(searchRequest);

        try {
            HttpResponse response = httpClient.execute(searchRequest);
            parser.parseJsonData(response.getEntity().getContent());
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);

        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            if (parser.getStatusResponse().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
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
