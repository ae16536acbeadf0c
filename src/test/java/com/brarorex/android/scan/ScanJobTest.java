/*
 * Runs a paused scan job across two batches of originals and checks the device state around it.
 * While the job waits at the prompt, the app holds the OFFLINE and LOGOUT locks. A scanner error
 * raises the device's alert dialog until the scanner reports no error. Three pages and then two
 * more are scanned into one five-page PDF and charged to the account. When the job ends, both
 * locks are released.
 */
package com.brarorex.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.device.account.AccountController;

import java.nio.file.Path;
import java.util.Set;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OccuredErrorLevel;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class)
public class ScanJobTest extends ScanPanel {

    @Test
    public void placedPagesAreScannedToTheActionAndUploaded() throws Exception {
        ScanFragment scan = chooseAction("Scan to my folder");
        ScanDetailsFragment details = inner(scan, ScanDetailsFragment.class);
        // With the prompt on, the job pauses after each batch instead of ending.
        promptForMorePages(details);

        ScanService.getService().placeOriginals(3, null);
        tap(details.getView().findViewById(R.id.startButton));
        ScanPromptFragment paused = inner(scan, ScanPromptFragment.class);
        // The paused job keeps the device from going offline and the user from being logged out.
        assertTrue(held("OFFLINE") && held("LOGOUT"));
        // A scanner error shows on the panel's alert dialog until it clears.
        ScanService.getService().updateAttributes(new ScanServiceAttributeSet(ScannerState.STOPPED, OccuredErrorLevel.ERROR));
        // The error reaches the panel's dialog asynchronously, so the test waits for it.
        waitUntil(() -> SdkService.getDevice().alertDialog != null);
        assertEquals("SCANNER", SdkService.getDevice().alertDialog.getString("APP_TYPE"));
        ScanService.getService().updateAttributes(new ScanServiceAttributeSet(ScannerState.PROCESSING, OccuredErrorLevel.NO_ERROR));
        waitUntil(() -> SdkService.getDevice().alertDialog == null);
        // The next batch is placed before continuing, so the resumed job has pages to scan.
        ScanService.getService().placeOriginals(2, null);
        tap(paused.getView().findViewById(R.id.continueScanButton));
        // Without this wait, inner could return the same paused prompt before the new one appears.
        waitUntil(() -> scan.getActiveFragment() != paused);
        tap(inner(scan, ScanPromptFragment.class).getView().findViewById(R.id.finishButton));
        // Once the job is cleaned up the device is locked again and the transaction completed.
        Path job = finishedJob("SUCCESS");
        // 3 + 2 = 5 pages in one file.
        assertTrue(read(job.resolve("file-1.pdf")).contains("/Count 5"));
        // Five pages at 0.02.
        assertEquals(0.2, AccountController.getAccountBalance("", false).getBalance(), 0.001);
        waitUntil(() -> !held("OFFLINE") && !held("LOGOUT"));
    }

    /**
     * A lock counts as held only if its holder set includes this app's package. A lock with no
     * entry counts as not held.
     */
    private boolean held(String lock) {
        Set<String> holders = SdkService.getDevice().locks.get(lock);
        return holders != null && holders.contains(activity.getPackageName());
    }
}
