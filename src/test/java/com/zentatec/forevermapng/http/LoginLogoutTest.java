/*
 * Tests the login and logout screens against a fresh stub server with the network option on.
 * loginWith opens the login screen, types both fields and clicks the login button; the tests then
 * check toasts, stored credentials and the next screen. The dialog test first adds a device
 * favourite, after which a correct login asks whether to sign out or merge. The logout test stores
 * credentials and a pending delete and checks that the logout button clears them.
 */
package com.zentatec.forevermapng.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zentatec.forevermapng.R;
import com.zentatec.forevermapng.TestServer;
import com.zentatec.forevermapng.application.ApplicationPreferences;
import com.zentatec.forevermapng.application.ForeverMapApplication;
import com.zentatec.forevermapng.model.Place;
import com.zentatec.forevermapng.model.Position;
import com.zentatec.forevermapng.model.RecentFavoriteItem;
import com.zentatec.forevermapng.ui.activity.FavoritesActivity;
import com.zentatec.forevermapng.ui.activity.LoginActivity;
import com.zentatec.forevermapng.ui.activity.LogoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: signing in on the login screen and out on the logout screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginLogoutTest {

    private ForeverMapApplication app;
    private ApplicationPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestServer.fresh();
        // deletedFavorites is static, so it is emptied to keep other tests' pending deletes out of
        // the logout assertions.
        FavoritesActivity.deletedFavorites.clear();
        app = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        prefs = app.getApplicationPreferences();
        prefs.setPreference("networkConnectivityStatusEnabled", true);
        prefs.savePreferences();
    }

    /**
     * Each call builds a new login screen, so a test can call it twice and read the latest toast
     * each time.
     */
    private LoginActivity loginWith(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_field)).setText(user);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button_blue).performClick();
        return login;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void emptyFieldsShowTheirToastsAndSendNothing() throws Exception {
        // The first call leaves the user name empty. The second fills the name but leaves the
        // password empty, so each missing field gets its own toast.
        loginWith("", "x");
        assertEquals(text(R.string.username_missing), ShadowToast.getTextOfLatestToast());
        loginWith(TestServer.USER, "");
        assertEquals(text(R.string.password_missing), ShadowToast.getTextOfLatestToast());
        // Neither attempt stored a user name.
        assertEquals("", prefs.getStringPreference("username"));
    }

    @Test
    public void goodCredentialsAreStoredAndOpenTheFavouritesList() throws Exception {
        LoginActivity login = loginWith(TestServer.USER, TestServer.PASSWORD);
        // The login answer arrives off the test thread, so the test waits until a user name is
        // stored.
        assertTrue(TestServer.await(() -> prefs.getStringPreference("username").length() > 0));
        assertEquals(text(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(TestServer.PASSWORD, prefs.getStringPreference("password"));
        // The account number 42 and a 32-character session id are stored from the server answer.
        assertEquals(42, prefs.getIntPreference("userAccount"));
        assertEquals(32, prefs.getStringPreference("sessionid").length());
        // A successful login finishes this screen and opens the favourites list.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void badCredentialsShowInvalidArguments() throws Exception {
        LoginActivity login = loginWith(TestServer.USER, "wrong");
        // Any toast means the rejected answer has arrived. Nothing is stored and the screen stays
        // open.
        assertTrue(TestServer.await(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(text(R.string.invalid_arguments_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getStringPreference("username"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void withFavouritesOnTheDeviceLoginOffersSignOutOrMerge() throws Exception {
        Place place = new Place();
        place.setName("Home");
        // A favourite already on the device is what makes this login ask before finishing.
        app.putInFavorites(RecentFavoriteItem.getFromPOI(place, true));
        LoginActivity login = loginWith(TestServer.USER, TestServer.PASSWORD);
        assertTrue(TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // sign out
        // Signing out clears the stored user name, the account and the user name field.
        assertEquals("", prefs.getStringPreference("username"));
        assertEquals(-1, prefs.getIntPreference("userAccount"));
        assertEquals("", ((EditText) login.findViewById(R.id.username_field)).getText().toString());

        // The old dialog is reset so the next await waits for the second login's dialog rather
        // than seeing the first one.
        ShadowAlertDialog.reset();
        ((EditText) login.findViewById(R.id.username_field)).setText(TestServer.USER);
        ((EditText) login.findViewById(R.id.password_field)).setText(TestServer.PASSWORD);
        login.findViewById(R.id.login_button_blue).performClick();
        assertTrue(TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // merge
        // Merging keeps the credentials, finishes the screen and opens the favourites list.
        assertEquals(TestServer.USER, prefs.getStringPreference("username"));
        assertTrue(login.isFinishing());
        assertEquals(FavoritesActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutShowsTheUserAndClearsCredentialsAndPendingDeletes() {
        prefs.setPreference("username", "tester");
        prefs.setPreference("password", "secret");
        prefs.setPreference("userAccount", 42);
        prefs.setPreference("sessionid", "ABC");
        prefs.savePreferences();
        Place place = new Place();
        place.setName("Gone");
        place.setLatitude(1);
        place.setLongitude(2);
        // Mercator coordinates are computed so the Position key of the pending delete can be built
        // from them.
        place.addMercatorCoordinates(app);
        RecentFavoriteItem deleted = RecentFavoriteItem.getFromPOI(place, true);
        // With changeType 2 the row is a pending delete, and it is also put into deletedFavorites.
        deleted.setChangeType(2);
        app.getRecentFavoriteDAO().addItemToDB(deleted);
        FavoritesActivity.deletedFavorites.put(new Position(place.getMercatorX(), place.getMercatorY()), deleted);

        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        // The logout screen shows the stored user name.
        assertEquals("tester", ((TextView) logout.findViewById(R.id.username_label)).getText().toString());
        logout.findViewById(R.id.logout_button_blue).performClick();

        assertEquals("", prefs.getStringPreference("username"));
        assertEquals("", prefs.getStringPreference("password"));
        assertEquals("", prefs.getStringPreference("sessionid"));
        assertEquals(-1, prefs.getIntPreference("userAccount"));
        // Logout empties the pending deletes both in memory and in the database, sets the static
        // loggedOut flag and finishes the screen.
        assertTrue(FavoritesActivity.deletedFavorites.isEmpty());
        assertTrue(app.getRecentFavoriteDAO().getItems(true).isEmpty());
        assertTrue(LogoutActivity.loggedOut);
        assertTrue(logout.isFinishing());
    }
}
