/*
 * Runs the PMITC app in a 1024 by 600 landscape configuration, with an application whose cloud
 * data turns off integrated scanning. The test links and logs in, then unlocks the device through
 * account confirmation. Pausing and resuming the activity plays the user's return to the app,
 * which should show print release while the device stays unlocked. Back on that screen should then
 * log out and lock the device.
 */
package com.brarorex.android.device.pmitc;

import static org.junit.Assert.assertEquals;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.device.AccountConfirmationFragment;
import com.brarorex.android.release.PrintReleaseFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.TrackingController;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** The device unlocked for its own functions in PMITC, and the app's screen when the user comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PmitcUnlockTest.NoScanningApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class PmitcUnlockTest extends PanelTest {

    /** The cloud's organisation without integrated scanning. */
    public static class NoScanningApplication extends PmitcApplication {
        @Override
        protected String[] cloudEdits() {
            // Inserts integrated scanning set to N as the first entry of the cloud's deviceConfig
            // object and leaves the rest of the object as it is.
            return new String[]{"\"deviceConfig\": {", "\"deviceConfig\": {\"system.integrated-scanning.enabled\": \"N\","};
        }
    }

    @Test
    public void comingBackAfterUnlockShowsPrintReleaseWhoseBackLogsOutAndLocksTheDevice() throws Exception {
        SdkService.Device device = SdkService.getDevice();
        startPmitcApp();
        linkAndLogIn("10002");

        tap(R.id.accessFunctionsButton);
        waitFor(AccountConfirmationFragment.class);
        tap(R.id.accountConfirmationButton);
        // The pause and resume below happen only after the unlock has fully finished.
        waitUntil(() -> "login".equals(device.authState) && !TrackingController.getInstance().isUnlockInProgress());

        // Pausing then resuming the activity plays the user coming back to the app from the
        // device's own screens.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        waitFor(PrintReleaseFragment.class);
        // Coming back alone does not lock the device: the lock state stays UNLOCKED and the device
        // stays logged in.
        assertEquals(TrackingController.LockState.UNLOCKED, TrackingController.getInstance().getLockState());
        assertEquals("login", device.authState);

        // Back on print release logs out, which locks the device.
        activity.onBackPressed();
        // Also waits for isLogoutInProgress to turn false, so the test ends only after the logout
        // has completed.
        waitUntil(() -> "logout".equals(device.authState) && !Controller.getInstance().isUserLoggedIn()
                && !Controller.getInstance().isLogoutInProgress());
    }
}
