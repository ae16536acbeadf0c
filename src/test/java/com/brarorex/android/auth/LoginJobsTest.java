/*
 * Logs alice in by username and password, checking one wrong password, a login made after the
 * server has lost its sessions, and the header logout. It then chooses German on the login screen
 * and logs in again, checking that the app's locale and alice's default locale on the server are
 * both Germany's.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ApplicationLocale;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Username and password login from the method chooser, logging out and choosing the language.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppOnServerTest {

    @Test
    public void usernameLoginLogoutAndLanguage() throws Exception {
        connect();
        waitFor(ChooserFragment.class);
        // The instructions come from the app's English texts before any language is chosen.
        assertEquals("Log in to copy, scan, fax or release your print jobs.", text(R.id.loginInstructions));
        tap(R.id.userPasswordButton);
        waitFor(UsernameFragment.class);

        type(R.id.username, "alice");
        type(R.id.password, "wrong");
        tap(R.id.loginButton);
        assertEquals(activity.getString(R.string.invalidCredentials), loginError());

        // The server forgets its sessions: the login renews the session once and goes on.
        int port = server.getPort();
        // The new server reads the same data file on the same port, so the app's settings still
        // point at it but its session is unknown there.
        server.stop();
        server = new standin.appserver.AppServer(data(), port, null, null);
        // This login meets the unknown session, renews it once and goes on to the menu.
        type(R.id.password, "alice-pass");
        tap(R.id.loginButton);
        waitFor(MainMenuFragment.class);
        assertEquals("alice", ClientGlobal.getInstance().getLoggedInUserName());

        tap(R.id.headerLogoutButton);
        waitFor(ChooserFragment.class);
        assertFalse(ClientGlobal.getInstance().isUserLoggedIn());

        // The chosen language is applied and becomes the user's default at the next login.
        tap(R.id.languageSelectionButton);
        RecyclerView list = waitFor(LanguageSelectionFragment.class).getView().findViewById(R.id.languageList);
        // The server offers two languages; the row at position 1 is German, as the locale check
        // that follows shows.
        assertEquals(2, list.getAdapter().getItemCount());
        // Moves the clock a second so the row's tap is not taken as a repeat of the last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(ChooserFragment.class);
        assertEquals(Locale.GERMANY, ApplicationLocale.getInstance().getLocale());
        tap(R.id.userPasswordButton);
        waitFor(UsernameFragment.class);
        type(R.id.username, "alice");
        type(R.id.password, "alice-pass");
        tap(R.id.loginButton);
        waitFor(MainMenuFragment.class);
        // The server now holds de_DE as alice's default locale, set by the login after the
        // language choice.
        assertEquals("de_DE", Controller.getInstance().getConnection().getUserDetails("alice").get("defaultLocale"));
    }
}
