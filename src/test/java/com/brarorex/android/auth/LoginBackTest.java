/*
 * Checks without a server that back on the username form returns to the method chooser and does
 * not finish the activity. The allowed login modes are loaded straight into the system
 * configuration, and a login screen is shown on a locally built activity.
 */
package com.brarorex.android.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;

import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginBackTest extends AppOnServerTest {

    @Test
    public void backOnUsernameLoginReturnsToTheMethodChooser() {
        // The app must finish initialising before its configuration is replaced here.
        waitUntil(() -> Controller.getInstance().isInitialized());
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("system.allowed-auth-modes", "ID,USERNAME_PASSWORD");
        // With ID and USERNAME_PASSWORD both allowed, the chooser shows its own buttons, so there
        // is a screen to return to.
        SystemConfig.getInstance().loadFromServer(config);
        // A local activity, not the inherited field, so waitUntil never replaces it and the test
        // runs the looper with idle().
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(new LoginFragment());
        idle();
        LoginFragment login = (LoginFragment) activity.getActiveFragment();
        // Taps within a second of the clock's start count as repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.getView().findViewById(R.id.userPasswordButton).performClick();
        idle();
        assertTrue(login.getActiveFragment() instanceof UsernameFragment);

        activity.onBackPressed();
        idle();

        assertTrue(login.getActiveFragment() instanceof ChooserFragment);
        // Back is handled inside the login screen, so the activity is not finishing.
        assertFalse(activity.isFinishing());
    }
}
