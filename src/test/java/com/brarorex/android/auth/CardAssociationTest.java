/*
 * Swipes an unknown card on the card-only screen, links it to alice after one wrong password, then
 * swipes again to log in.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.controller.ClientGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card-only login screen, and linking an unknown card to an account.
 */
@RunWith(RobolectricTestRunner.class)
public class CardAssociationTest extends AppOnServerTest {

    @Test
    public void anUnknownCardIsLinkedToTheAccountThenLogsInOnTheCardOnlyScreen() throws Exception {
        // Limiting the allowed modes to CARD gives the card-only screen, not the method chooser.
        connect("\"USERNAME_PASSWORD,ID,CARD,AUTO_LOGIN\"", "\"CARD\"");
        waitFor(CardFragment.class);
        swipe("0400000001");
        waitFor(UsernameFragment.class);
        // For an unknown card, the username form's button reads "associate" instead of logging in.
        assertEquals(activity.getString(R.string.associate), text(R.id.loginButton));
        type(R.id.username, "alice");
        type(R.id.password, "wrong");
        tap(R.id.loginButton);
        assertEquals(activity.getString(R.string.invalidCredentials), loginError());

        type(R.id.password, "alice-pass");
        tap(R.id.loginButton);
        waitFor(SelfAssociatedFragment.class);
        tap(R.id.okButton);
        waitFor(CardFragment.class);
        // The same card ID now belongs to alice, so the swipe goes straight to the menu.
        swipe("0400000001");
        waitFor(MainMenuFragment.class);
        assertEquals("alice", ClientGlobal.getInstance().getLoggedInUserName());
    }
}
