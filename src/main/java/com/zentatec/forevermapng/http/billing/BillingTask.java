/*
 * Sends one GET request to the billing server on a background thread and reports the parsed answer
 * to a BillingListener. doInBackground builds the URL from the request type, executeRequest sends
 * it under a 20-second UI-thread timer that aborts a blocked request, and serverRequestFinished
 * maps the API code in the JSON reply to a listener callback. Any network or parsing failure sets
 * badRequest. onPostExecute then starts a fresh task for the same type, counting attempts in the
 * calling activity's noOfRequests and giving up with onErrorOccured once the limit is reached.
 */
package com.zentatec.forevermapng.http.billing;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.jsonparsing.BillingJsonParsingData;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends server request to billing server and parses the result that is sent back
 * from the server
 *
 */
public class BillingTask extends AsyncTask<BaseActivity, Void, Void> {

    private static final String TAG = "BillingTask";

    private static final String USER_ID_KEY = "device_info";

    /**
     * The stored free map code is appended to this prefix, so a product id has exactly two dots
     * before the code. That is why successful replies take index 2 of the dot split.
     */
    private static final String PRODUCT_PREFIX = "zentatec.ForeverMapAndroid.";

    private final BillingListener listener;

    private static final String PRODUCT_ID_KEY = "product_id";

    /**
     * Set in doInBackground. Its noOfRequests field is the retry counter, shared by every retry
     * started from this activity.
     */
    private BaseActivity callingActivity;

    /**
     * Written on the background thread by any failed request or parse, and read on the UI thread
     * in onPostExecute to decide whether to retry.
     */
    private volatile boolean badRequest;

    /**
     * Number of retries allowed after the first attempt, so a request is tried at most six times
     * in a row.
     */
    private static int RETRY_LIMIT = 5;

    /**
     * Chooses both the base URL and how a successful reply is reported. The shown code handles
     * types 6, 7, 12 and 13.
     */
    private final int requestType;

    private Runnable requestTimeoutRunnable;

    /**
     * Kept as a field so the timeout runnable on the UI thread can abort the request that is
     * blocked in the background.
     */
    private HttpGet searchRequest;

    /**
     * Touched only inside runnables posted to the UI thread. A null value means no timer is
     * pending.
     */
    private Handler requestTimeoutHandler;

    public BillingTask(int requestType, BillingListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    @Override
    protected Void doInBackground(BaseActivity... params) {
        // Only the first activity passed to execute is used.
        callingActivity = params[0];
        StringBuilder connectionUrl = new StringBuilder();
        StringBuilder paramsUrl = new StringBuilder();

        paramsUrl.append("app_id").append("=").append(HTTPRequest.APP_ID).append("&")
                .append(USER_ID_KEY).append("=").append(
                ForeverMapUtils.getUserId());

        if (requestType == 6) {
            connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(6));
        } else if (requestType == 7) {
            connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(7));
            // Only type 7 carries a product id, built from the stored free map code.
            paramsUrl.append("&").append(PRODUCT_ID_KEY).append("=").append(getProductId());
        } else if (requestType == 12) {
            connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(12));
        } else if (requestType == 13) {
            connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(13));
        }

        // ":/=&" are left unencoded so the separators between keys and values survive, while any
        // other reserved character in a value is percent-encoded, for example a space becomes %20.
        connectionUrl.append(Uri.encode(paramsUrl.toString(), ":/=&"));

        // Runs synchronously on the background thread. Listener callbacks made from
        // serverRequestFinished therefore run off the UI thread, unlike the onErrorOccured call in
        // retryRequest.
        executeRequest(connectionUrl.toString());
        return null;
    }

    /**
     * Number of retries is limited to RETRY_LIMIT if this number is exceeded, an error is issued
     */
    private void retryRequest() {
        // Starting from 0, five failures raise the counter to 5. The sixth failure finds 5 not
        // below the limit, reports the error and resets the counter.
        if (callingActivity.noOfRequests < RETRY_LIMIT) {
            callingActivity.noOfRequests++;
            // A new task is needed because an AsyncTask instance can only be executed once. This
            // runs from onPostExecute, on the UI thread.
            new BillingTask(requestType, listener).execute(callingActivity);
        } else {
            listener.onErrorOccured(requestType);
            // Reset so the next request after giving up starts with the full retry budget.
            callingActivity.noOfRequests = 0;
        }
    }

    private void executeRequest(String connectionUrl) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Logging.writeLog(TAG, "The url to Biling server is---- " + connectionUrl,
                0);
        searchRequest = new HttpGet(connectionUrl);

        ForeverMapUtils.addFCDHeaderToRequest(searchRequest);

        try {
            // The timer is started before the blocking call so it can abort it.
            startRequestTimeoutHandler();
            HttpResponse response = httpClient.execute(searchRequest);
            // the timeout handler will be stopped only if
            // no exception has occured and a response is present
            stopRequestTimeoutHandler();
            // Parsing happens after the timer is stopped, so reading and parsing the body are not
            // covered by the 20-second limit.
            serverRequestFinished(response);

        } catch (UnknownHostException exception) {
            Logging.writeLog(TAG, "Unknown Host Exception ; " + exception.getMessage(),
                    0);
            // UnknownHostException, ClientProtocolException and SocketException are all subclasses
            // of IOException, so they must be caught before it. Every catch sets badRequest, which
            // leads to a retry.
            badRequest = true;
        } catch (ClientProtocolException e) {
            Logging.writeLog(TAG, "Client Protocol Exception ; " + e.getMessage(),
                    0);
            badRequest = true;
        } catch (SocketException e) {
            Logging.writeLog(TAG, "Socket Exception ; " + e.getMessage(), 0);
            badRequest = true;
        } catch (IOException e) {
            Logging.writeLog(TAG, "IO Exception ; " + e.getMessage(), 0);
            badRequest = true;
        }
    }

    /**
     * starts a timeout UIHandler in UI thread
     */
    private void startRequestTimeoutHandler() {
        // With no current activity, no timer is set and nothing here aborts the request.
        if (BaseActivity.currentActivity != null) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Skips creating a second timer while one is still pending.
                    if (requestTimeoutHandler == null) {
                        // Created inside a UI-thread runnable, so the handler is bound to the main
                        // looper and the abort runs on the UI thread.
                        requestTimeoutHandler = new Handler();
                        requestTimeoutRunnable = new Runnable() {

                            @Override
                            public void run() {
                                Logging.writeLog(
                                        TAG,
                                        "The blocked request is stopped now => the user is notified that connnection was lost",
                                        0);
                                if (searchRequest != null) {
                                    // Aborting makes the blocked execute call throw an IOException
                                    // on the background thread. That exception lands in a catch
                                    // above, sets badRequest and so triggers a retry.
                                    searchRequest.abort();
                                }
                                requestTimeoutHandler = null;
                            }
                        };
                        // 20000 ms, that is 20 seconds.
                        requestTimeoutHandler.postDelayed(requestTimeoutRunnable,
                                20000L);
                    }
                }
            });
        }
    }
    
    /**
     * stops a timeout UIHandler in UI thread
     */
    private void stopRequestTimeoutHandler() {
        
        if (BaseActivity.currentActivity != null) {
            // Posted to the UI thread after the start runnable, in the order of the calls, so it
            // cancels the timer even if the response arrived before the timer was created.
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (requestTimeoutHandler != null) {
                        Logging.writeLog(TAG, "The timeout handler is stopped !!!", 0);
                        // Removing the pending runnable keeps a finished request from being
                        // aborted later.
                        requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                        requestTimeoutRunnable = null;
                        requestTimeoutHandler = null;
                    }
                }
            });
        }
    }

    /**
     * Called when response from server has been received and we parse it
     *
     * @param response the billing server response
     */
    private void serverRequestFinished(HttpResponse response) {
        try {
            BillingJsonParsingData parsedData = new BillingJsonParsingData();
            // Only the API code in the JSON body decides the outcome; the HTTP status line is not
            // consulted. Any API code not matched below results in no callback at all.
            parsedData.parseJsonData(response.getEntity().getContent());
            ServerStatusResponse currentResponse = parsedData.getStatusResponse();

            if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_ARGUMENT_INVALID
                    || currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_MISSING_ARGUMENT
                    || currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_ERROR_OCCURRED) {
                listener.onErrorOccured(requestType);
            } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_USER_EXISTS) {
                if (requestType == 12) {
                    // For a trial start request, the item reported as already bought is the fixed
                    // name "starttrialapp".
                    listener.userHasAlreadyBoughtThisItem("starttrialapp");
                } else {
                    listener.userHasAlreadyBoughtThisItem(parsedData.getFreeCountryID());
                }
            } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_NO_RESULTS) {
                listener.onNoResultFound(requestType);
            } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                if (requestType == 12) {
                    listener.onResultFound(null, requestType);
                } else if (requestType == 13) {
                    boolean hasTrialApplicationExpired = parsedData.hasTrialApplicationExpired();
                    if (hasTrialApplicationExpired) {
                        // A non-null empty string signals that the trial has expired, and null
                        // signals that it has not.
                        listener.onResultFound(new String(), requestType);
                    } else {
                        listener.onResultFound(null, requestType);
                    }
                } else if (requestType == 7) {
                    // With the stored code "ABC", the product id "zentatec.ForeverMapAndroid.ABC"
                    // splits into three parts and index 2 gives "ABC".
                    listener
                            .onResultFound(getProductId().split("\\.")[2],
                                    requestType);
                } else {
                    // Type 6 and any other type need a free country id in the reply. Without one
                    // the request is reported as an error, not retried.
                    if (parsedData.getFreeCountryID() == null) {
                        listener.onErrorOccured(requestType);
                    } else {
                        listener.onResultFound(parsedData.getFreeCountryID().split(
                                "\\.")[2], requestType);
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            badRequest = true;
        } catch (IOException e) {
            e.printStackTrace();
            badRequest = true;
        }
    }

    /**
     * @return the product id built from the stored free map code
     */
    private String getProductId() {
        // Read from the preferences on each call, so types 7 in doInBackground and in
        // serverRequestFinished both see the current stored code.
        String code = ((ForeverMapApplication) callingActivity.getApplication())
                .getApplicationPreferences().getStringPreference(
                        "freeMapCode");
        return PRODUCT_PREFIX + code;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread once the background work ends, and retries only when a failure
        // flag was set.
        if (badRequest) {
            retryRequest();
        }
        super.onPostExecute(result);
    }
}
