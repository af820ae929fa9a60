/*
 * Tests the start path against the stub server. The splash logs in, loads deployment details, site
 * beacons and proximity distances, and then Continue opens the menu. The failure paths cover a
 * refused password, an unreachable server and a session that ends while the menu loads. Two tests
 * call lower layers directly: httpRequest, for cookie keeping and the 401 mapping, and
 * XMLPropertyListConfiguration, for reading the plist inside a reply. The tests share static
 * fields of ApplicationGlobals, so each one sets or checks the fields it relies on.
 */
package com.cyvotro.adelaide_gaol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyvotro.adelaide_gaol.globals.ApplicationGlobals;
import com.cyvotro.adelaide_gaol.helpers.XMLPropertyListConfiguration;
import com.cyvotro.adelaide_gaol.item_models.SiteBeacon;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start and log in, and session expiry, and the requests they rest on. */
public class StartTest extends AppTestSupport {

    /**
     * A login body in the Message, GenericDictionary and plist nesting that the stub reads,
     * carrying the app's own credentials.
     */
    private static final String LOGIN = "<Message><GenericDictionary><plist version=\"1.0\"><dict>"
            + "<key>password</key><string>" + ApplicationGlobals.PASSWORD + "</string>"
            + "<key>username</key><string>" + ApplicationGlobals.USERNAME + "</string>"
            + "</dict></plist></GenericDictionary></Message>";

    @Test
    public void splashLogsInLoadsBeaconsAndSettingsThenContinueOpensMenu() {
        // The distances are zeroed first, so the asserts below show they were loaded in this run
        // and not left over from a default or an earlier test.
        ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE = 0;
        ApplicationGlobals.BEACON_NEAR_DISTANCE = 0;
        ApplicationGlobals.BEACON_FAR_DISTANCE = 0;
        MenuActivity menu = loginToMenu();
        assertTrue(ApplicationGlobals.cookies.startsWith("wosid="));
        // The expected instance, API level, beacon count and distances are the values in the stub
        // server's data.
        assertEquals(2, ApplicationGlobals.DEPLOYMENT_INSTANCE_NUM);
        assertEquals(3.0, ApplicationGlobals.DEPLOYMENT_API_LEVEL, 0);
        assertEquals(5, globals().siteBeaconList.size());
        assertEquals(1.5, ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE, 0);
        assertEquals(8.0, ApplicationGlobals.BEACON_NEAR_DISTANCE, 0);
        assertEquals(25.0, ApplicationGlobals.BEACON_FAR_DISTANCE, 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutTopic1).getVisibility());
    }

    @Test
    public void splashShowsVersionAndEndsOnWrongPassword() {
        // The stub now accepts only the password "other", so the app's own credentials get 401.
        server.setAccount(ApplicationGlobals.USERNAME, "other");
        VideoSplashActivity splash = Robolectric.buildActivity(VideoSplashActivity.class).setup().get();
        assertEquals("version 1.0", ((TextView) splash.findViewById(R.id.textVersion)).getText().toString());
        // A refused login is expected to finish the splash, leave the auth-failed toast and store
        // no cookie.
        waitFor(splash::isFinishing);
        assertEquals(splash.getString(R.string.login_authfailed), ShadowToast.getTextOfLatestToast());
        assertEquals("", ApplicationGlobals.cookies);
    }

    @Test
    public void splashWithoutServerGivesOtherError() throws Exception {
        // The port of a socket that is closed again at once will almost surely refuse connections,
        // so requests sent through the proxy fail at connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        VideoSplashActivity splash = Robolectric.buildActivity(VideoSplashActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(splash.getString(R.string.login_othererror), ShadowToast.getTextOfLatestToast());
        // Continue stays hidden when loading fails.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.layoutContinue).getVisibility());
    }

    @Test
    public void pinboardLoadAfterSessionEndedReturnsToSplash() {
        MenuActivity menu = loginToMenu();
        // The stub forgets the session while the app still holds its cookie, so the next pinboard
        // request gets 401.
        server.expireSessions();
        menu.itemSelected(menu.findViewById(R.id.layoutTopic1));
        waitForLoad(menu);
        assertEquals(menu.getString(R.string.session_expired_redirect), ShadowToast.getTextOfLatestToast());
        // The app is expected to go back to the splash, which must log in again and reach the
        // menu.
        continueToMenu(next(menu, VideoSplashActivity.class));
    }

    @Test
    public void beaconsWhoseGluedIdsMatchAreBothKept() {
        loginToMenu();
        // Entries 3 and 4 of the loaded list share one beacon id, yet both are kept; this rests on
        // the stub data putting Yard and Chapel at those places.
        SiteBeacon yard = globals().siteBeaconList.get(3), chapel = globals().siteBeaconList.get(4);
        assertEquals("Yard", yard.getName());
        assertEquals("Chapel", chapel.getName());
        assertEquals(yard.getBeaconId(), chapel.getBeaconId());
    }

    @Test
    public void httpRequestKeepsLoginCookieAndMaps401() {
        ApplicationGlobals app = globals();
        // Set by hand, since no splash runs in this test to load the instance number.
        ApplicationGlobals.DEPLOYMENT_INSTANCE_NUM = 2;
        String pinned = "<Message><GenericDictionary><plist version=\"1.0\"><dict><key>request_code</key>"
                + "<string>pinned</string></dict></plist></GenericDictionary></Message>";
        // Before any login there is no session cookie, so the stub answers 401. The test expects
        // httpRequest to return the auth-failed string instead of the reply body.
        assertEquals(app.getString(R.string.login_authfailed), app.httpRequest(true, "hub/?ep=elocker", pinned));

        // Login is sent to "hub?ep=login" and later requests to "hub/?ep=elocker", so both path
        // forms are exercised.
        assertTrue(app.httpRequest(false, "hub?ep=login", LOGIN).contains("<plist"));
        String session = ApplicationGlobals.cookies;
        assertTrue(session.startsWith("wosid="));
        assertTrue(app.httpRequest(true, "hub/?ep=elocker", pinned).contains("<plist>"));

        // a later login keeps the cookie it already holds
        app.httpRequest(false, "hub?ep=login", LOGIN);
        assertEquals(session, ApplicationGlobals.cookies);

        // With the account changed and the cookie cleared, a refused login must leave the cookie
        // empty.
        server.setAccount("someone", "else");
        ApplicationGlobals.cookies = "";
        assertEquals(app.getString(R.string.login_authfailed), app.httpRequest(false, "hub?ep=login", LOGIN));
        assertEquals("", ApplicationGlobals.cookies);
    }

    @Test
    public void plistConfigurationReadsThePlistOfAReplyOnly() {
        // The plist sits inside a Message wrapper, as it does in replies, and must still be found.
        XMLPropertyListConfiguration reply = new XMLPropertyListConfiguration(new ByteArrayInputStream((
                "<Message><plist version=\"1.0\"><dict><key>major</key><integer>3</integer>"
                        + "<key>name</key><string>hub</string></dict></plist></Message>").getBytes()));
        // The test expects an integer element to be stored as a Long, so it compares with 3L; the
        // boxed Integer 3 would not match.
        assertEquals(3L, reply.mPlistHashMap.get("major"));
        assertEquals("hub", reply.mPlistHashMap.get("name"));

        // A body with no plist, such as the stub's "Unauthorized" text, must give an empty map and
        // not an error.
        assertTrue(new XMLPropertyListConfiguration(new ByteArrayInputStream(
                "Unauthorized".getBytes())).mPlistHashMap.isEmpty());
    }
}
