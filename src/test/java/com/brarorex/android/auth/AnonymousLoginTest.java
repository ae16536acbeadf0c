/*
 * Checks that when the server cannot log in the automatic user, the start button leads to the
 * out-of-date configuration dialog. Its negative button makes the app start a new main activity,
 * which again opens on the anonymous screen.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The anonymous login screen when the server cannot log in its automatic user: the app offers a
 * restart, which comes back to the same screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AnonymousLoginTest extends AppOnServerTest {

    @Test
    public void aFailedAnonymousLoginOffersARestart() throws Exception {
        // The first pair limits login to the automatic mode; the second renames the automatic user
        // so the server's login for it fails.
        connect("\"USERNAME_PASSWORD,ID,CARD,AUTO_LOGIN\"", "\"AUTO_LOGIN\"",
                "\"system.auto-login-user-name\": \"guest\"", "\"system.auto-login-user-name\": \"nobody\"");
        waitFor(AnonymousFragment.class);
        tap(R.id.startButton);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.configurationOutOfDateError),
                ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        MainActivity failed = activity;
        dialog.findViewById(R.id.dialogNegativeButton).performClick();
        // waitUntil swaps in the newly started main activity, so the field no longer matches the
        // saved one.
        waitUntil(() -> activity != failed && screen() instanceof AnonymousFragment);
    }
}
