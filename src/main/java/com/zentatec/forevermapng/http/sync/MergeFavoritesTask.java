/*
 * Fetches the user's bookmarks from the server one page at a time and merges them with the
 * favorites held by the application, in both directions. run() builds the first-page request.
 * doInBackground() pages through the server, then reconciles the two sides: server-only entries
 * are added locally or deleted on the server, client-only entries are re-created on the server or
 * dropped locally, and names and server ids are aligned. onPostExecute() retries once through a
 * login on HTTP 401, updates the map and the favorites screen, and writes the results to the
 * database on a separate thread.
 */
package com.zentatec.forevermapng.http.sync;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.http.HTTPRequest;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;
import com.zentatec.forevermapng.ui.activity.FavoritesActivity;
import com.zentatec.forevermapng.util.ForeverMapUtils;
import com.zentatec.forevermapng.util.Logging;
import com.zentatec.forevermapng.util.jsonparsing.FavoritesSyncParsingData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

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
import org.apache.http.protocol.HTTP;

/**
 * Sync favorites with the server
 */

public class MergeFavoritesTask extends AsyncTask<HttpPost, Void, Boolean> {

    /**
     * Built once by run() and reused for every page; doInBackground only swaps its form entity to
     * ask for the next page.
     */
    private HttpPost request;
    private boolean allowLogin;
    /**
     * Set on the background thread when the server answers HTTP 401, and read in onPostExecute to
     * decide whether to log in and retry.
     */
    private boolean unauthorized;
    private boolean drawAllFavorites;
    /**
     * Starts at 1 in run() and is incremented after each page whose API status is OK.
     */
    private int pageNumber;
    /**
     * Client favorites whose server id was changed to match the server; they are written to the
     * database after a successful merge.
     */
    private List<RecentFavoriteItem> updatedFavorites = new ArrayList<RecentFavoriteItem>();
    private ForeverMapApplication mapApp;
    /**
     * Server favorites added to the application, keyed by the id that putInFavorites returned for
     * each.
     */
    private Map<Integer, RecentFavoriteItem> addedFavorites;
    /**
     * Client favorites no longer present on the server, keyed by their place id.
     */
    private Map<Integer, RecentFavoriteItem> deletedFavorites;

    public MergeFavoritesTask(boolean allowLogin) {
        this.allowLogin = allowLogin;
        // Requires BaseActivity.currentActivity to be set when the task is constructed.
        mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
    }

    /**
     * Starts the connection process, beginning with the first page of bookmarks
     *
     * @param drawAllFavorites whether all favorites are redrawn on the map after the sync
     */
    public void run(boolean drawAllFavorites) {
        // An AsyncTask instance can be executed only once, so each sync, including the retry after
        // login, needs a new MergeFavoritesTask.
        pageNumber = 1;
        this.drawAllFavorites = drawAllFavorites;
        request = new HttpPost(HTTPRequest.getInstance().getCSPConnectionUrlBase(SyncFavoritesTask.CSP_LIST_BOOKMARKS));
        try {
            request.setEntity(new UrlEncodedFormEntity(getRequestParamsForPage(pageNumber), HTTP.UTF_8));
            ForeverMapUtils.addFCDHeaderToRequest(request);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            Logging.writeLog("BookmarkRequest", " - using stored sessionid", 3);
            // Authenticates with the stored session id; if it has expired, the server's 401
            // triggers the login-and-retry path in onPostExecute.
            request.addHeader("Cookie", "JSESSIONID=" + mapApp.getApplicationPreferences()
                    .getStringPreference("sessionid"));
            execute(request);
        } catch (UnsupportedEncodingException e) {
            // If the entity cannot be built, execute is never reached, so nothing is fetched or
            // drawn.
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(HttpPost... params) {
        // The class-level lock means two merge tasks never fetch and merge at the same time, even
        // when run by different executors.
        synchronized (MergeFavoritesTask.class) {
            HttpParams connectionParams = new BasicHttpParams();
            // 10 second connect and read timeouts; a timeout surfaces as an IOException and ends
            // the task with false.
            HttpConnectionParams.setConnectionTimeout(connectionParams, 10000);
            HttpConnectionParams.setSoTimeout(connectionParams, 10000);
            DefaultHttpClient httpClient = new DefaultHttpClient(connectionParams);

            Boolean mergedWithSuccess = false;
            // Keyed by Position, so an entry from a later page replaces one with an equal key from
            // an earlier page.
            Map<Position, RecentFavoriteItem> serverFavorites = new HashMap<Position, RecentFavoriteItem>();

            boolean noMoreItems = false;
            while (!noMoreItems) {
                // The loop ends on the first page whose HTTP status is 200 but whose API code is
                // not OK. If pages 1 and 2 are OK and page 3 is not, pages 1 and 2 are merged and
                // pageNumber ends at 3.
                noMoreItems = true;
                try {
                    HttpResponse response = httpClient.execute(request);
                    Logging.writeLog("BookmarkRequest", " > request URL: " + request.getURI().toURL(), 3);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == HttpStatus.SC_OK) {
                        FavoritesSyncParsingData parsingData = new FavoritesSyncParsingData();
                        parsingData.parseResponseData(response.getEntity().getContent(), SyncFavoritesTask.CSP_LIST_BOOKMARKS);
                        if (parsingData.getResponseStatus().getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                            noMoreItems = false;
                            serverFavorites.putAll(parsingData.getFavorites());
                            pageNumber++;
                            request.setEntity(new UrlEncodedFormEntity(getRequestParamsForPage(pageNumber), HTTP.UTF_8));
                        }
                    } else {
                        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                            unauthorized = true;
                        }
                        // Any HTTP status other than 200 aborts the whole sync, including pages
                        // already collected.
                        return false;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // Reaching this point means the loop ended normally, so the merge runs.
            if (noMoreItems) {
                // The client list is copied before mergeServerChangesIntoClient runs, so it
                // reflects the favorites as they stood before this merge.
                List<RecentFavoriteItem> clientFavorites = new ArrayList<RecentFavoriteItem>();
                clientFavorites.addAll(mapApp.getFavorites().values());
                addedFavorites = mergeServerChangesIntoClient(serverFavorites);
                deletedFavorites = mergeClientChangesIntoServer(clientFavorites, serverFavorites);
                mergedWithSuccess = true;
            }

            return mergedWithSuccess;
        }
    }

    private List<NameValuePair> getRequestParamsForPage(int pageNumber) {
        // For page 2 this gives the metadata value {"page":2,"ipp":500}.
        String metadata = "{\"page\":" + pageNumber + ",\"ipp\":500}";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("metadata", metadata));
        return params;
    }

    @Override
    protected void onPostExecute(Boolean mergedWithSuccess) {
        // The retry task is built with allowLogin false, so a second 401 does not start another
        // login.
        if (unauthorized && allowLogin) {
            new LoginTask() {
                @Override
                public void executeOnSuccessfulLogin() {
                    new MergeFavoritesTask(false).run(drawAllFavorites);
                }

                @Override
                public void executeOnFailedLogin() {
                    if (BaseActivity.currentActivity instanceof FavoritesActivity) {
                        ((FavoritesActivity) BaseActivity.currentActivity).refresh();
                    }
                    if (drawAllFavorites) {
                        mapApp.getMapView().drawAllFavorites();
                    }
                    // A failed login clears the stored credentials and session id, so later syncs
                    // start without them.
                    mapApp.getApplicationPreferences().setPreference("username", "");
                    mapApp.getApplicationPreferences().setPreference("userAccount", -1);
                    mapApp.getApplicationPreferences().setPreference("password", "");
                    mapApp.getApplicationPreferences().setPreference("sessionid", "");
                    mapApp.getApplicationPreferences().savePreferences();
                }
            }.execute();

        } else {
            if (!allowLogin && (!mergedWithSuccess) && drawAllFavorites) {
                mapApp.getMapView().drawAllFavorites();
            }
            if (mergedWithSuccess) {
                // Without a full redraw, only the changes are applied to the map: added favorites
                // are drawn at their mercator coordinates, and deleted ones are removed from the
                // map and from the application.
                if (!drawAllFavorites) {

                    for (Entry<Integer, RecentFavoriteItem> entry : addedFavorites.entrySet()) {
                        mapApp.getMapView()
                                .drawFavoriteOnMap(entry.getKey(), entry.getValue().getPlace().getMercatorX(), entry
                                        .getValue().getPlace().getMercatorY());
                    }
                    for (Integer id : deletedFavorites.keySet()) {
                        mapApp.getMapView().deleteCustomPoi(id);
                        mapApp.removePlaceWithId(id);
                    }
                } else {
                    // With a full redraw, deleted places are removed first so that
                    // drawAllFavorites does not draw them again.
                    for (Integer id : deletedFavorites.keySet()) {
                        mapApp.removePlaceWithId(id);
                    }
                    mapApp.getMapView().drawAllFavorites();
                }

                // Records the current account as the one last merged; mergeClientChangesIntoServer
                // compares against this value on the next sync.
                mapApp.getApplicationPreferences()
                        .setPreference("", mapApp.getApplicationPreferences()
                                .getIntPreference("userAccount"));

                // Database writes run on their own thread, after the in-memory and map updates
                // above. Deletes come first, then inserts of server additions, then server-id
                // updates.
                new Thread() {
                    public void run() {
                        // delete bookmarks from db that have been deleted on server
                        if (deletedFavorites.size() > 0) {
                            for (RecentFavoriteItem deletedFav : deletedFavorites.values()) {
                                mapApp.getRecentFavoriteDAO().deleteItemInDB(deletedFav);
                            }
                        }
                        // put added favorites from server in db
                        if (addedFavorites.size() > 0) {
                            for (RecentFavoriteItem item : addedFavorites.values()) {
                                mapApp.getRecentFavoriteDAO().addItemToDB(item);
                            }
                        }
                        for (RecentFavoriteItem item : updatedFavorites) {
                            mapApp.getRecentFavoriteDAO().updateFavoriteAttributes(item);
                        }
                    }
                }.start();

            } else {
                // The failure toast appears only while the favorites screen is showing.
                if (BaseActivity.currentActivity instanceof FavoritesActivity) {
                    Toast.makeText(BaseActivity.currentActivity,
                                   BaseActivity.currentActivity.getResources()
                                           .getString(R.string.favorites_sync_failed_toast), Toast.LENGTH_SHORT).show();
                }
                if (drawAllFavorites) {
                    mapApp.getMapView().drawAllFavorites();
                }
            }
            // The favorites screen is refreshed after both success and failure.
            if (BaseActivity.currentActivity instanceof FavoritesActivity) {
                ((FavoritesActivity) BaseActivity.currentActivity).refresh();
            }
        }

    }

    /**
     * Merge changes from the client application into the server database
     *
     * @return the client favorites that no longer exist on the server, by place id
     */
    private Map<Integer, RecentFavoriteItem> mergeClientChangesIntoServer(List<RecentFavoriteItem> clientFavorites,
            Map<Position, RecentFavoriteItem> serverFavorites) {
        // Cleared here because the list is an instance field and is filled again on each merge.
        updatedFavorites.clear();
        Map<Integer, RecentFavoriteItem> deletedFavorites = new HashMap<Integer, RecentFavoriteItem>();
        // True when the account last merged differs from the current one; favorites missing from
        // the server are then re-created rather than treated as deleted.
        boolean notYetSynced = mapApp.getApplicationPreferences()
                                       .getIntPreference("") != mapApp
                .getApplicationPreferences().getIntPreference("userAccount");

        for (RecentFavoriteItem clientFavorite : clientFavorites) {
            double mX = clientFavorite.getPlace().getMercatorX();
            double mY = clientFavorite.getPlace().getMercatorY();
            // The server map is keyed by Position, so a match needs a key equal to one built from
            // the client's mercator coordinates.
            RecentFavoriteItem serverFavorite = serverFavorites.get(new Position(mX, mY));
            if (serverFavorite == null) {
                // the bookmark exists in db, but not on server
                if (clientFavorite.getChangeType() != 1 && !notYetSynced) {
                    // the bookmark was previously synced, so it was deleted from server
                    Integer deletedFavId = clientFavorite.getPlace().getId();
                    // A client favorite with change type 3, seen under the same account, ends up
                    // here and is removed locally. One with change type 1 is sent to the server
                    // instead.
                    deletedFavorites.put(deletedFavId, clientFavorite);

                } else {
                    // either bookmark added locally when not logged in, or saving failed with previous sync attempt
                    new CreateFavoriteTask(clientFavorite, true).run();
                }
            } else {
                // we have a favorite on server with the same mercator coordinates as the one on client
                if (clientFavorite.getServerId() != serverFavorite.getServerId()) {
                    // The server's id wins; the client item is queued so that onPostExecute
                    // persists the new id.
                    clientFavorite.setServerId(serverFavorite.getServerId());
                    updatedFavorites.add(clientFavorite);
                }
                // compare names of client and server favorites
                if (!clientFavorite.getPlace().getDisplayedName().equals(serverFavorite.getPlace().getDisplayedName())) {
                    // the client favorite has been modified in offline mode, so update it on server
                    if (clientFavorite.getChangeType() == 3) {
                        // A local rename is pushed to the server only when the client item has
                        // change type 3; otherwise differing names are left to
                        // mergeServerChangesIntoClient.
                        serverFavorite.getPlace().setName(clientFavorite.getPlace().getName());
                        new UpdateFavoriteTask(serverFavorite, true).run();
                    }
                }

            }
        }
        return deletedFavorites;
    }

    /**
     * Merge changes from the server database into the client application
     *
     * @return the server favorites added on the client, by their new id
     */
    private Map<Integer, RecentFavoriteItem> mergeServerChangesIntoClient(
            Map<Position, RecentFavoriteItem> serverFavorites) {
        // Server favorites are matched to the client by whatever custom POI is drawn at their
        // position, not by id.
        Map<Integer, RecentFavoriteItem> addedFavorites = new HashMap<Integer, RecentFavoriteItem>();
        for (Entry<Position, RecentFavoriteItem> entry : serverFavorites.entrySet()) {
            Position mercatorPosition = entry.getKey();
            RecentFavoriteItem serverFavorite = entry.getValue();
            Place customPoiMatchingServerFavorite = mapApp.getStrongestCustomPoiDrawnAt(mercatorPosition.getLatitude(),
                                                                                        mercatorPosition.getLongitude());
            // a custom poi is already drawn at the position of the server favorite
            if (customPoiMatchingServerFavorite != null && customPoiMatchingServerFavorite.getId() < 50000000) {
                RecentFavoriteItem favFound = mapApp.getFavorites().get(customPoiMatchingServerFavorite.getId());
                if (favFound == null) {
                    // A POI drawn there that is not a favorite is skipped, and the server entry is
                    // neither added nor deleted.
                    continue;
                }
                String favFoundName = favFound.getPlace().getDisplayedName();
                if (!favFoundName.equals(serverFavorite.getPlace().getDisplayedName())) {
                    // The server name is taken unless the client item has change type 3, whose
                    // local rename mergeClientChangesIntoServer pushes to the server instead.
                    if (favFound.getChangeType() != 3) {
                        // set favorite name
                        favFound.getPlace().setName(serverFavorite.getPlace().getName());
                        // we just changed the name of the favorite, so we need to mark it for
                        // re-drawing with the new name
                        favFound.getPlace().setHasChangedName(true);
                        // the server's name is stored too, as the other merge results are
                        mapApp.getRecentFavoriteDAO().updateFavoriteAttributes(favFound);
                    }
                }
            } else {
                // If the favorites screen recorded a local deletion at this position, the deletion
                // is sent to the server; otherwise the server favorite is added to the
                // application.
                if (FavoritesActivity.deletedFavorites.get(mercatorPosition) == null) {
                    int id = mapApp.putInFavorites(serverFavorite);
                    // Keyed by the new local id, which onPostExecute uses to draw the favorite.
                    addedFavorites.put(id, serverFavorite);
                } else {
                    new DeleteFavoriteTask(serverFavorite, true).run();
                }
            }
        }
        return addedFavorites;
    }
}
