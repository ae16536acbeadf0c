/*
 * Runs two unlock failures in one test. With refusesLogin set, the device refuses the unlock and
 * the denied message appears; the dialog's negative button then logs out. With holdsLogin set, the
 * unlock goes unanswered until the main looper is advanced thirty seconds and the timeout message
 * appears. After each failure the test checks that no unlock is still in progress. The unlock
 * helper runs the panel login through account confirmation, starting from the chooser.
 */
package com.brarorex.android.device;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.tracking.TrackingController;

import java.time.Duration;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An unlock the device refuses, and one it never answers: both end in the restart message.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUnlockFailuresTest extends DeviceAppTest {

    @Test
    public void refusedOrUnansweredUnlockEndsInTheRestartMessage() throws Exception {
        SdkService.Device device = SdkService.getDevice();
        connect();

        device.refusesLogin = true;
        unlock();
        waitUntil(() -> dialogText(R.id.dialogMessage).equals(activity.getString(R.string.unlockDeviceRequestDeniedMessage)));
        assertFalse(TrackingController.getInstance().isUnlockInProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Log out restarts the app.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegativeButton).performClick();

        // refusesLogin is cleared so the second attempt reaches the unanswered case instead of
        // being refused again.
        device.refusesLogin = false;
        device.holdsLogin = true;
        unlock();
        // The unlock times out after the configured 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> dialogText(R.id.dialogMessage).equals(activity.getString(R.string.unlockDeviceTimeoutMessage)));
        assertFalse(TrackingController.getInstance().isUnlockInProgress());
    }

    /**
     * Needs the chooser on screen, since logInOnPanel waits for ChooserFragment before tapping.
     */
    private void unlock() throws InterruptedException {
        logInOnPanel("bob", "bob-pass");
        waitFor(MainMenuFragment.class);
        tap(R.id.accessFunctionsButton);
        waitFor(AccountConfirmationFragment.class);
        tap(R.id.accountConfirmationButton);
    }
}
