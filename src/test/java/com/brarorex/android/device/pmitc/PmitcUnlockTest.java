package com.brarorex.android.device.pmitc;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.brarorex.android.R;
import com.brarorex.android.auth.pmitc.PmitcLoginFragment;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.device.AccountConfirmationFragment;
import com.brarorex.android.pmitc.LinkingCompleteFragment;
import com.brarorex.android.pmitc.LinkingFragment;
import com.brarorex.android.pmitc.PmitcPanel;
import com.brarorex.android.pmitc.PmitcSetupFragment;
import com.brarorex.android.release.PrintReleaseFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.PmitcCloud;
import com.brarorex.device.tracking.TrackingController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.cloud.CloudServer;

/** The device unlocked for its own functions in PMITC, and the app's screen when the user comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PmitcUnlockTest.NoScanningApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class PmitcUnlockTest extends PmitcPanel {

    /** The cloud's organisation without integrated scanning. */
    public static class NoScanningApplication extends PmitcApplication {
        @Override
        protected CloudServer startCloud() throws Exception {
            Path file = Files.createTempFile("cloud", ".json");
            Files.write(file, new String(Files.readAllBytes(Paths.get("stubs/cloud/cloud.json")), StandardCharsets.UTF_8)
                    .replace("\"../appserver/data.json\"", "\"" + Paths.get("stubs/appserver/data.json").toAbsolutePath() + "\"")
                    .replace("\"deviceConfig\": {", "\"deviceConfig\": {\"system.integrated-scanning.enabled\": \"N\",")
                    .getBytes(StandardCharsets.UTF_8));
            return PmitcCloud.start(file);
        }
    }

    @Test
    public void comingBackAfterUnlockShowsPrintReleaseWhoseBackLogsOutAndLocksTheDevice() throws Exception {
        SdkService.Device device = SdkService.getDevice();
        startApp();
        waitFor(PmitcSetupFragment.class);
        Spinner regions = view(R.id.pmitcSetupDataCenterDropdown);
        waitUntil(() -> regions.isShown() && regions.getCount() == 3);
        regions.setSelection(1);
        idle();
        tap(R.id.pmitcSetupStartButton);
        waitFor(LinkingFragment.class);
        enter(R.id.linkingCode, PmitcCloud.LINKING_CODE);
        waitFor(LinkingCompleteFragment.class);
        tap(R.id.linkingCompleteButton);
        waitFor(PmitcLoginFragment.class);
        enter(R.id.accessCode, "10002");
        waitFor(MainMenuFragment.class);

        tap(R.id.accessFunctionsButton);
        waitFor(AccountConfirmationFragment.class);
        tap(R.id.accountConfirmationButton);
        waitUntil(() -> "login".equals(device.authState) && !TrackingController.getInstance().isUnlockInProgress());

        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        waitFor(PrintReleaseFragment.class);
        assertEquals(TrackingController.LockState.UNLOCKED, TrackingController.getInstance().getLockState());
        assertEquals("login", device.authState);

        // Back on print release logs out, which locks the device.
        activity.onBackPressed();
        waitUntil(() -> "logout".equals(device.authState) && !Controller.getInstance().isUserLoggedIn()
                && !Controller.getInstance().isLogoutInProgress());
    }
}
