package com.brarorex.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.tracking.SessionProgressFragment;
import com.brarorex.device.tracking.TrackingController;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;
import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The device's own functions in MF mode: a tracked transaction on the server, the device login
 * and logout played by the device stand-in, and the use the device reports charged on lock.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionsTest extends DeviceAppTest {

    @Test
    public void copiesWhileUnlockedRunOutOfCreditAndAreChargedWhenBackLocksTheDevice() throws Exception {
        SdkService.Device device = SdkService.getDevice();
        connect();
        logInOnPanel("bob", "bob-pass");
        waitFor(MainMenuFragment.class);
        tap(R.id.accessFunctionsButton);
        waitFor(AccountConfirmationFragment.class);

        tap(R.id.accountConfirmationButton);
        waitUntil(() -> "login".equals(device.authState) && !TrackingController.getInstance().isUnlockInProgress());
        assertTrue(homeScreenShown);
        assertTrue(copyPermitted(device));

        // The user comes back to the app from the device's home screen.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        waitFor(SessionProgressFragment.class);

        // Two sheets of grey duplex A4, four sides at 0.08, on a balance of 0.30.
        SdkService.reportUse(activity, DetectionEvent.COUNT_TYPE_COPY, 4, "iso_a4", true, false);
        waitUntil(() -> "4".equals(text(R.id.pagesText)));
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.outOfCreditText).getVisibility());
        assertFalse(copyPermitted(device));
        // The zero-stop holds: the device refuses bob's next copies, grey or colour, and reports no pages.
        SdkService.reportUse(activity, DetectionEvent.COUNT_TYPE_COPY, 1, "iso_a4", false, false);
        SdkService.reportUse(activity, DetectionEvent.COUNT_TYPE_COPY, 1, "iso_a4", false, true);
        idle();
        assertEquals("4", text(R.id.pagesText));

        // Another app holds the logout lock: Back offers a retry, which goes ahead once it lets go.
        activity.sendOrderedBroadcast(logoutLock("LOCK_LOGOUT"), null);
        activity.onBackPressed();
        waitUntil(() -> dialogText(R.id.dialogTitle).equals(activity.getString(R.string.deviceLockFailedTitle)));
        assertEquals("login", device.authState);
        activity.sendOrderedBroadcast(logoutLock("UNLOCK_LOGOUT"), null);
        waitUntil(() -> TrackingController.LockState.LOCKED.equals(TrackingController.getInstance().getLockState())
                && "logout".equals(device.authState));
        waitUntil(() -> Math.abs(balance("bob") + 0.02) < 0.0001);
    }

    private static Intent logoutLock(String action) {
        return new Intent("jp.co.velralio.isdk.sdkservice.auth." + action).putExtra("PACKAGE_NAME", "com.example.other");
    }
}
