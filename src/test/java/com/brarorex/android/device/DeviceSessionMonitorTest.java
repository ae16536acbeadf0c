package com.brarorex.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.tracking.TrackingController;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;
import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Without account confirmation, coming back to the app locks the device as soon as the copier's
 * job is done, and charges what was copied, duplex sides paired.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionMonitorTest extends DeviceAppTest {

    @Test
    public void returningToTheAppLocksTheDeviceOnceTheCopierIsDone() throws Exception {
        SdkService.Device device = SdkService.getDevice();
        connect("\"system.account-confirmation\": \"Y\"", "\"system.account-confirmation\": \"N\"",
                "\"balance\": 0.3", "\"balance\": 5.0");
        logInOnPanel("bob", "bob-pass");
        waitFor(MainMenuFragment.class);
        tap(R.id.accessFunctionsButton);
        waitUntil(() -> "login".equals(device.authState) && !TrackingController.getInstance().isUnlockInProgress());
        assertTrue(homeScreenShown);

        // Three grey duplex A4 sides while the copier is still at work: a sheet of two sides at
        // 0.08 each, and a last side 1 without its side 2 at the simplex 0.10.
        SdkService.reportUse(activity, DetectionEvent.COUNT_TYPE_COPY, 3, "iso_a4", true, false);
        device.copyStatus = "processing";
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        waitUntil(() -> activity.getString(R.string.waitingForJob).equals(lockPendingReason()));
        assertEquals("login", device.authState);

        device.copyStatus = "idle";
        waitUntil(() -> TrackingController.LockState.LOCKED.equals(TrackingController.getInstance().getLockState())
                && "logout".equals(device.authState));
        waitUntil(() -> Math.abs(balance("bob") - 4.74) < 0.0001);
        waitUntil(() -> lockPendingReason().isEmpty() && screen() instanceof MainMenuFragment);
    }

    private String lockPendingReason() {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog instanceof MfLockDevicePendingFragment && dialog.getView() != null
                ? ((TextView) dialog.getView().findViewById(R.id.lockDevicePendingReason)).getText().toString() : "";
    }
}
