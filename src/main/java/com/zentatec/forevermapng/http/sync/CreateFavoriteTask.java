/*
 * Uploads one favorite place to the sync server as a create-bookmark request. On a confirmed
 * success it writes the server's id and timestamp back into the local record. The request type and
 * the "bookmark" parameter are set in the constructor, before the task runs. On a 401 answer with
 * login allowed, a LoginTask runs. A successful login hands the favorite to a new task with login
 * disallowed, and a failed login clears the stored user name, account, password and session id.
 */
package com.zentatec.forevermapng.http.sync;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.RecentFavoriteDAO;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.util.jsonparsing.FavoritesSyncParsingData;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class CreateFavoriteTask extends SyncFavoritesTask {

    /**
     * Read when the task is constructed, so BaseActivity.currentActivity must be non-null at that
     * moment.
     */
    private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
            .getApplicationContext();

    private RecentFavoriteItem favorite;

    public CreateFavoriteTask(RecentFavoriteItem favorite, boolean allowLogin) {
        super(allowLogin);
        setRequestType(CSP_CREATE_BOOKMARK);
        // The place is serialised with FavoritesSyncParsingData.toCSPString before being sent.
        addRequestParam("bookmark", FavoritesSyncParsingData.toCSPString(favorite.getPlace()));
        this.favorite = favorite;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        RecentFavoriteDAO dao = mapApp.getRecentFavoriteDAO();

        // A null response leaves the local record unchanged.
        if (response != null) {
            if (statusCode == HttpStatus.SC_OK) {
                // An HTTP 200 alone is not enough; the API code in the body must also be OK before
                // the record is updated.
                if (parser.getResponseStatus().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                    RecentFavoriteItem parsedFavorite = parser.getFavorite();
                    favorite.setServerId(parsedFavorite.getServerId());
                    // The parsed timestamp is a long but is stored on the item as its decimal
                    // string.
                    favorite.setTimestamp(Long.toString(parsedFavorite.getTimestamp()));
                    // Change type 0 is written only after the server confirms, together with the
                    // new server id.
                    favorite.setChangeType(0);
                    dao.updateFavoriteAttributes(favorite);
                }
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                // The follow-up task is built with allowLogin false, so a second 401 cannot start
                // another login.
                if (this.isLoginAllowed()) {
                    (new LoginTask() {
                        @Override
                        public void executeOnSuccessfulLogin() {
                            (new CreateFavoriteTask(favorite, false)).run();
                        }
                        @Override
                        public void executeOnFailedLogin() {
                            // A failed login wipes all four stored credential values and saves
                            // them in one step.
                            mapApp.getApplicationPreferences().setPreference("username", "");
                            mapApp.getApplicationPreferences().setPreference("userAccount", -1);
                            mapApp.getApplicationPreferences().setPreference("password", "");
                            mapApp.getApplicationPreferences().setPreference("sessionid", "");
                            mapApp.getApplicationPreferences().savePreferences();
                        }
                    }).execute();
                }
            }
        }
    }
}
