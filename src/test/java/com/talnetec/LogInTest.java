/*
 * Covers the calls that reach the server around login: listing companies and POS terminals for a
 * stored profile, and logging staff in and out of the current profile. Login state is checked
 * three ways: through isLoggedIn, through the loggedIn and loggedOut events emitted to JS, and
 * through the CurrentLogInTable row.
 */
package com.talnetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import businesscentral.BusinessCentralServer;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    @Rule
    public final App app = new App();

    @Test
    public void getCompaniesAndPosTerminalsAskTheServer() throws Exception {
        int id = app.addProfile();
        // getCompanies and getPosTerminals resolve with the server's JSON as a string, which the
        // test parses.
        JSONArray companies = new JSONArray((String) app.call("getCompanies", id));
        assertEquals(2, companies.length());
        assertEquals("CRONUS", companies.getJSONObject(0).getString("name"));
        assertEquals(18, companies.getJSONObject(0).getInt("systemVersion"));

        JSONArray terminals = new JSONArray((String) app.call("getPosTerminals", id));
        assertEquals(2, terminals.length());
        assertEquals("P0001", terminals.getJSONObject(0).getString("no"));
        assertEquals("Main Street", terminals.getJSONObject(0).getString("storeName"));

        // An unknown profile id rejects with the code err.
        assertEquals("err", assertThrows(App.Rejected.class, () -> app.call("getCompanies", 99)).code);
    }

    @Test
    public void aWrongWebServicePasswordFailsGetCompanies() throws Exception {
        WritableNativeMap profile = app.profile();
        profile.putString("password", "wrong");
        // Another host name than the other tests use, so the JDK has no credentials cached for it
        profile.putString("host", "localhost");
        // This is the only profile stored in this test, and getCompanies asks for it as id 1.
        app.call("addConnectionProfile", profile);
        // The server answers each try with 401 until the JDK gives up
        assertTrue(assertThrows(App.Rejected.class, () -> app.call("getCompanies", 1)).getMessage()
                .startsWith("java.lang.IllegalArgumentException: java.net.ProtocolException"));
    }

    @Test
    public void loginStoresTheStaffAndLogoutClearsIt() throws Exception {
        int id = app.addProfile();
        app.call("setCurrentProfile", id);
        // A current profile alone does not count as being logged in.
        assertEquals(false, app.call("isLoggedIn"));

        assertEquals(true, app.call("login", "101", "1234"));
        // The loggedIn event carries the profile id. The stored login holds the staff names from
        // the server together with that id.
        assertEquals(Collections.singletonList((Object) id), app.events("loggedIn"));
        assertEquals(true, app.call("isLoggedIn"));
        ReadableMap logIn = (ReadableMap) app.call("getCurrentLogIn");
        assertEquals("101", logIn.getString("userId"));
        assertEquals("Anna", logIn.getString("firstName"));
        assertEquals("Jonsdottir", logIn.getString("lastName"));
        assertEquals("Anna J.", logIn.getString("nameOnReceipt"));
        assertEquals(id, logIn.getInt("connectionProfileId"));
        assertEquals("101", CurrentLogInTable.filter(app.module.helperClass.getdb(), null).get(0).userId);

        assertEquals(true, app.call("logout"));
        assertEquals(1, app.events("loggedOut").size());
        assertEquals(false, app.call("isLoggedIn"));
        // After logout, getCurrentLogIn still resolves, with an empty userId, rather than
        // rejecting.
        assertEquals("", ((ReadableMap) app.call("getCurrentLogIn")).getString("userId"));
    }

    @Test
    public void loginIsRejectedWithTheServersMessage() throws Exception {
        app.call("setCurrentProfile", app.addProfile());
        // A wrong password and a staff member barred from the store both reject with the server's
        // message. Either way the session stays logged out and no loggedIn event is emitted.
        App.Rejected wrongPassword = assertThrows(App.Rejected.class, () -> app.call("login", "101", "9999"));
        assertEquals("loginFailed", wrongPassword.code);
        assertEquals("Wrong password for staff 101", wrongPassword.getMessage());
        assertEquals("Staff 201 may not log on in store S0001",
                assertThrows(App.Rejected.class, () -> app.call("login", "201", "4321")).getMessage());
        assertEquals(false, app.call("isLoggedIn"));
        assertTrue(app.events("loggedIn").isEmpty());

        // A password outside ASCII reaches the server as it was typed
        BusinessCentralServer.find(app.server.company("CRONUS").getJSONArray("staff"), "id", "101").put("password", "Sólskin-7");
        assertEquals(true, app.call("login", "101", "Sólskin-7"));
    }

    @Test
    public void loginWithoutACurrentProfileIsRejected() throws Exception {
        // Without a current profile, login rejects with loginRequestFailed, a different code from
        // the loginFailed that a server refusal gives.
        assertEquals("loginRequestFailed", assertThrows(App.Rejected.class, () -> app.call("login", "101", "1234")).code);
    }
}
