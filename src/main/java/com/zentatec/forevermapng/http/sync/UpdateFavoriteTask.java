package com.zentatec.forevermapng.http.sync;

import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.database.RecentFavoriteDAO;
import com.zentatec.forevermapng.http.ServerStatusResponse;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.BaseActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Tries to send an update bookmark request to the server. This class also
 * handles the correct data structure update after a successful request.
 * 
 */
public class UpdateFavoriteTask extends SyncFavoritesTask {
	private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity
			.getApplicationContext();

	/**
	 * The bookmark to be updated; it's serverId identifies the bookmark.
	 */
	private RecentFavoriteItem favorite;

	/**
	 * Whether the favorite was updated on the server.
	 */
	private boolean updatedItem;

	/**
	 * @param fav
	 *            - the bookmark to be updated
	 * @param allowLogin
	 *            - whether a login may be attempted when the server rejects
	 *            the session
	 */
	public UpdateFavoriteTask(RecentFavoriteItem fav, boolean allowLogin) {
		super(allowLogin);

		favorite = fav;
		setRequestType(CSP_UPDATE_BOOKMARK);
		// The bookmark is identified by its server id, not the local one.
		addRequestParam("id", Integer.toString(fav.getServerId()));
		// quote the name so that special characters keep the JSON valid
		addRequestParam("change", "{\"name\":" + JSONObject.quote(fav.getPlace().getDisplayedName()) + "}");
	}

	@Override
	protected void onPostExecute(HttpResponse result) {

		RecentFavoriteDAO recentFavoriteDAO = mapApp.getRecentFavoriteDAO();

		if (result != null) {
			// Without a 200, apiCode was never parsed, so it is checked only inside this branch.
			if (statusCode == HttpStatus.SC_OK) {
				if (apiCode == ServerStatusResponse.SERVER_RESPONSE_OK) {
					// update was performed successfully
					updatedItem = true;

					// change the timestamp of the updated bookmark
					RecentFavoriteItem serverFav = parser.getFavorite();
					// The local timestamp is taken from the server's copy of the bookmark.
					favorite.setTimestamp(Long.toString(serverFav.getTimestamp()));
					// Change type 0 is set together with updatedItem = true, so the check at the
					// end of onPostExecute leaves it alone.
					favorite.setChangeType(0);
					recentFavoriteDAO.updateFavoriteAttributes(favorite);
				}
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED && isLoginAllowed()) {
				// On 401, log in and retry once. The retry passes allowLogin false, so a second
				// 401 cannot start another login.
				new LoginTask() {
					@Override
					public void executeOnSuccessfulLogin() {
						updatedItem = true;
						new UpdateFavoriteTask(favorite, false).run();
					}

					@Override
					public void executeOnFailedLogin() {
						// invalidate the session id
						mapApp.getApplicationPreferences().setPreference("username", "");
						mapApp.getApplicationPreferences().setPreference("userAccount", -1);
						mapApp.getApplicationPreferences().setPreference("password", "");
						mapApp.getApplicationPreferences().setPreference("sessionid", "");
						mapApp.getApplicationPreferences().savePreferences();
					}
				}.execute();
			}
		}

		// Any unsuccessful update marks the bookmark with change type 3. A change type of 1 is
		// kept as it is.
		if (!updatedItem && favorite.getChangeType() != 1) {
			// mark the bookmark as having changed.
			favorite.setChangeType(3);
			recentFavoriteDAO.updateFavoriteAttributes(favorite);
		}
	}
}
