/*
 * Chooses German and then English on the login screen, and checks that the language button's code,
 * the username form's button text and its hint follow each choice.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.brarorex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A language chosen on the login screen gives the app's own texts in that language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends AppOnServerTest {

    @Test
    public void loginFormFollowsTheChosenLanguage() throws Exception {
        connect();
        choose("Deutsch (Deutschland)");
        // The button shows a three-letter code for the current language.
        assertEquals("DEU", text(R.id.languageSelectionButton));
        openUsernameForm();
        assertEquals("Anmelden", text(R.id.loginButton));
        assertEquals("Benutzername", ((TextView) view(R.id.username)).getHint().toString());

        choose("English (United States)");
        assertEquals("ENG", text(R.id.languageSelectionButton));
        openUsernameForm();
        assertEquals("Log in", text(R.id.loginButton));
        assertEquals("Username", ((TextView) view(R.id.username)).getHint().toString());
    }

    /** Chooses the language from the list and waits for the rebuilt login screen. */
    private void choose(String language) {
        tap(R.id.languageSelectionButton);
        View list = waitFor(LanguageSelectionFragment.class).getView().findViewById(R.id.languageList);
        // The list fills after the screen opens, so the tap waits until a row shows the name.
        waitUntil(() -> withText(list, language) != null);
        tap(withText(list, language));
        // After a choice the login screen comes back to the chooser, not to the form last open.
        waitFor(ChooserFragment.class);
    }

    private void openUsernameForm() {
        tap(R.id.userPasswordButton);
        waitFor(UsernameFragment.class);
    }
}
