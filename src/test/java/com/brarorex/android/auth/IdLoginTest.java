/*
 * Logs in by ID number: user 10001 must give the PIN it has, user 10002 sets one when choosing no
 * PIN, then logs in with it. Back on the menu logs out, and guest access leads to the menu without
 * an account.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.controller.ClientGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ID number logins with their PINs, and the guest access button.
 */
@RunWith(RobolectricTestRunner.class)
public class IdLoginTest extends AppOnServerTest {

    @Test
    public void idLoginNeedsThePinAndSetsANewOne() throws Exception {
        connect();
        waitFor(ChooserFragment.class);
        tap(R.id.idCodeButton);
        waitFor(UserIdFragment.class);
        TextView id = screen().getView().findViewById(R.id.userId);
        // The ID field hides what is typed, the same way a password field does.
        assertTrue(id.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(R.id.userId, "10001");
        tap(R.id.noPinButton);
        // User 10001 already has a PIN, so choosing no PIN shows an error instead of going on.
        assertEquals(activity.getString(R.string.pinRequired), loginError());
        type(R.id.pin, "1234");
        tap(R.id.loginButton);
        waitFor(MainMenuFragment.class);
        tap(R.id.headerLogoutButton);

        waitFor(ChooserFragment.class);
        tap(R.id.idCodeButton);
        waitFor(UserIdFragment.class);
        type(R.id.userId, "10002");
        tap(R.id.noPinButton);
        // User 10002 has no PIN, so the same button leads to setting one.
        waitFor(SetPinFragment.class);
        type(R.id.pin, "4321");
        type(R.id.confirmPin, "4321");
        tap(R.id.setPinButton);
        waitFor(SetPinSuccessfulFragment.class);
        tap(R.id.okButton);
        waitFor(ChooserFragment.class);
        tap(R.id.idCodeButton);
        waitFor(UserIdFragment.class);
        type(R.id.userId, "10002");
        type(R.id.pin, "4321");
        tap(R.id.loginButton);
        waitFor(MainMenuFragment.class);
        assertEquals("bob", ClientGlobal.getInstance().getLoggedInUserName());
        // Back on the menu logs out.
        activity.onBackPressed();

        waitFor(ChooserFragment.class);
        tap(R.id.guestAccessButton);
        waitFor(MainMenuFragment.class);
        // Guest access logs in without an ID and marks the session as a guest's.
        assertTrue(ClientGlobal.getInstance().isLoggedInAsGuest());
    }
}
