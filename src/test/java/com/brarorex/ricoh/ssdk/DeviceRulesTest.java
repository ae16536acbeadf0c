/*
 * Checks two device rules without starting the app: which LoginState listeners hear about
 * administrator sessions on the panel, and which user names NetworkJobUserMatcher takes for
 * network print and fax jobs. The first test drives logins and logouts through SdkService and
 * idles the Robolectric main looper so LoginState's callbacks run before each assertion. The
 * second only calls the static matchers, on raw names and on names passed through convert.
 */
package com.brarorex.ricoh.ssdk;

import static com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter.convert;
import static com.brarorex.ricoh.ssdk.auth.permissions.NetworkJobUserMatcher.isNetworkFaxJobUser;
import static com.brarorex.ricoh.ssdk.auth.permissions.NetworkJobUserMatcher.isNetworkPrintJobUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brarorex.ricoh.ssdk.auth.state.LoginState;
import com.brarorex.ricoh.ssdk.auth.state.LoginStateChangeListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    @Test
    public void adminSessionsOnTheDeviceReachOnlyListenersThatAskForThem() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SdkService.start(app, new SdkService.Device());
        LoginState loginState = new LoginState();
        // initialise runs on its own thread while this thread idles the main looper every 10 ms
        // until that thread ends, so any main-looper work initialise waits on can run instead of
        // blocking it.
        Thread initialise = new Thread(() -> loginState.initialise(app));
        initialise.start();
        while (initialise.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> userEvents = new ArrayList<>();
        List<String> allEvents = new ArrayList<>();
        // The two recorders differ only in notifyForAdminUser: false for userEvents, true for
        // allEvents.
        loginState.registerListener(recorder(userEvents, false));
        loginState.registerListener(recorder(allEvents, true));

        SdkService.loginOnPanel(app, "admin", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginState.isLoggedIn());
        assertTrue(loginState.isAdmin());
        SdkService.logoutOnPanel(app);
        SdkService.loginOnPanel(app, "jdoe", false);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(loginState.isAdmin());
        // The admin login and its logout reach only the listener that asked for admin users, while
        // the later non-admin login reaches both, which gives three events against one. No
        // loggingOut entry appears in either list.
        assertEquals("[login, logout, login]", allEvents.toString());
        assertEquals("[login]", userEvents.toString());
    }

    @Test
    public void onlyTheFixedJobUsersAreNetworkJobUsers() {
        String printUser = "PAPERCUT_RICOH_PRINT_USER_####";
        String faxUser = "PAPERCUT_RICOH_FAX_USER_####";

        assertTrue(isNetworkPrintJobUser(printUser));
        assertTrue(isNetworkPrintJobUser(convert(printUser)));
        assertTrue(isNetworkFaxJobUser(convert(faxUser)));
        assertFalse(isNetworkPrintJobUser(convert(faxUser)));
        assertFalse(isNetworkFaxJobUser(convert(printUser)));
        // A name of the same length is another user.
        assertFalse(isNetworkPrintJobUser(convert("PAPERCUT_RICOH_PRINT_USER_0001")));
        assertFalse(isNetworkPrintJobUser("alice"));
    }

    /**
     * Builds a listener that appends each callback's name to events and answers notifyForAdminUser
     * with admin.
     */
    private static LoginStateChangeListener recorder(List<String> events, boolean admin) {
        return new LoginStateChangeListener() {
            @Override
            public void onLoggingOut() {
                events.add("loggingOut");
            }

            @Override
            public void onLogin() {
                events.add("login");
            }

            @Override
            public void onLogout() {
                events.add("logout");
            }

            @Override
            public boolean notifyForAdminUser() {
                return admin;
            }
        };
    }
}
