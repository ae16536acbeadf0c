/*
 * Turns on the PIN for card logins and checks three cases: a card with a PIN asks for it, a swipe
 * while logged in logs out, and a card whose user has no PIN goes through setting one before
 * logging in.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.controller.ClientGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card swipes at the card reader: PIN after the card, a new PIN and logging out with a swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLoginTest extends AppOnServerTest {

    @Test
    public void cardLoginAsksForThePinAndSetsANewOne() throws Exception {
        // The edit switches the server's card-login PIN setting from N to Y, so a swipe leads to
        // the PIN screen.
        connect("\"system.auth-card-login-requires-pin\": \"N\"", "\"system.auth-card-login-requires-pin\": \"Y\"");
        waitFor(ChooserFragment.class);
        swipe("0412345678");
        waitFor(CardPinFragment.class);
        type(R.id.cardPin, "1234");
        tap(R.id.loginButton);
        waitFor(MainMenuFragment.class);
        assertEquals("alice", ClientGlobal.getInstance().getLoggedInUserName());

        // A swipe while logged in logs out.
        swipe("0412345678");
        waitFor(ChooserFragment.class);
        assertFalse(ClientGlobal.getInstance().isUserLoggedIn());

        // This card leads to setting a PIN, so after the success screen the new PIN is asked for
        // on the next swipe.
        swipe("0498765432");
        waitFor(SetPinFragment.class);
        type(R.id.pin, "5678");
        type(R.id.confirmPin, "5678");
        tap(R.id.setPinButton);
        waitFor(SetPinSuccessfulFragment.class);
        tap(R.id.okButton);
        waitFor(ChooserFragment.class);
        swipe("0498765432");
        waitFor(CardPinFragment.class);
        type(R.id.cardPin, "5678");
        tap(R.id.loginButton);
        waitFor(MainMenuFragment.class);
        assertEquals("bob", ClientGlobal.getInstance().getLoggedInUserName());
    }
}
