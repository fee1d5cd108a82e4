/*
 * Deletes one favorite on the sync server by its server id, then reconciles local state. A
 * confirmed deletion removes the database row and its entry in FavoritesActivity.deletedFavorites.
 * In every other case the favorite gets change type 2, is recorded in deletedFavorites under its
 * Mercator position and is saved, so it can be synchronised later. On a 401 answer with login
 * allowed, a LoginTask runs, and a successful login passes the favorite to a new task with login
 * disallowed.
 */
package com.zentatec.forevermapng.http.sync;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.RecentFavoriteDAO;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.FavoritesActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DeleteFavoriteTask extends SyncFavoritesTask {

    /**
     * True only when the server confirmed the deletion in this call. It decides between deleting
     * the local row and marking it for later.
     */
    private boolean deletedOnServer;
    private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
            .getApplicationContext();
    private RecentFavoriteItem favorite;

    public DeleteFavoriteTask(RecentFavoriteItem favorite, boolean allowLogin) {
        super(allowLogin);
        setRequestType(CSP_DELETE_BOOKMARK);
        // The favorite must already carry the server id it received when it was created.
        addRequestParam("id", Integer.toString(favorite.getServerId()));
        this.favorite = favorite;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        RecentFavoriteDAO dao = mapApp.getRecentFavoriteDAO();

        if (response != null) {
            if (statusCode == HttpStatus.SC_OK) {
                if (apiCode == ServerStatusResponse.SERVER_RESPONSE_OK) {
                    deletedOnServer = true;
                    // The row and its pending-deletion entry are removed only after the server
                    // confirms. The map key is built from the same Mercator X and Y as when the
                    // entry was added below.
                    dao.deleteItemInDB(favorite);
                    FavoritesActivity.deletedFavorites.remove(new Position(favorite.getPlace()
                            .getMercatorX(), favorite.getPlace().getMercatorY()));
                }
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                if (this.isLoginAllowed()) {
                    (new LoginTask() {
                        @Override
                        public void executeOnSuccessfulLogin() {
                            // Sets the field of this outer task, but only once the login finishes.
                            deletedOnServer = true;
                            (new DeleteFavoriteTask(favorite, false)).run();
                        }

                        @Override
                        public void executeOnFailedLogin() {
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

        // LoginTask runs asynchronously, so on the 401 path deletedOnServer is still false here.
        // The favorite is therefore marked for later sync before the login completes.
        if (!deletedOnServer) {
            // mark as deleted locally so it can be synchronized later
            favorite.setChangeType(2);
            // The key is the favorite's Mercator position, the same key the confirmed-deletion
            // branch removes.
            FavoritesActivity.deletedFavorites.put(new Position(favorite.getPlace()
                    .getMercatorX(), favorite.getPlace().getMercatorY()), favorite);
            dao.updateFavoriteAttributes(favorite);
        }
    }
}
