/*
 * Runs a paused scan on the OlderDevice application, whose SDK version is set to 3.00. The job
 * passes through three prompts in turn: paper size, more pages, and a jam. The last prompt is left
 * alone until its countdown ends. After each continue the test waits for a new prompt instance,
 * because the prompts are the same fragment type. At the end the PDF holds four pages and the user
 * has been logged out.
 */
package com.brarorex.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.device.controller.Controller;

import java.time.Duration;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScanPanel.OlderDevice.class)
public class ScanPausedJobTest extends ScanPanel {

    @Test
    public void pausedJobAsksForThePaperSizeAndResumesAfterAJam() throws Exception {
        ScanFragment scan = chooseAction("Scan to my folder");
        ScanDetailsFragment details = inner(scan, ScanDetailsFragment.class);
        promptForMorePages(details);

        // The scanner cannot detect the original size, so the prompt asks for a paper size.
        ScanService.getService().placeOriginals(2, ScanJobStateReason.CANNOT_DETECT_ORIGINAL_SIZE);
        tap(details.getView().findViewById(R.id.startButton));
        ScanPromptFragment sizePrompt = inner(scan, ScanPromptFragment.class);
        assertNotNull(sizePrompt.getView().findViewById(R.id.paperSizeSettings));
        tap(sizePrompt.getView().findViewById(R.id.continueScanButton));
        // inner would otherwise return this same prompt at once, so the test waits for it to be
        // replaced.
        waitUntil(() -> scan.getActiveFragment() != sizePrompt);
        ScanPromptFragment morePrompt = inner(scan, ScanPromptFragment.class);
        // Two more pages, ending with a jam, so the next prompt shows the error image.
        ScanService.getService().placeOriginals(2, ScanJobStateReason.SCANNER_JAM);
        tap(morePrompt.getView().findViewById(R.id.continueScanButton));
        waitUntil(() -> scan.getActiveFragment() != morePrompt);
        ScanPromptFragment jamPrompt = inner(scan, ScanPromptFragment.class);
        assertEquals(View.VISIBLE, jamPrompt.getView().findViewById(R.id.scanPausedErrorImage).getVisibility());
        // The jammed page goes back on the scanner.
        tap(jamPrompt.getView().findViewById(R.id.continueScanButton));
        waitUntil(() -> scan.getActiveFragment() != jamPrompt);
        // Left alone, the prompt counts down and then finishes the job and logs the user out.
        TextView finish = inner(scan, ScanPromptFragment.class).getView().findViewById(R.id.finishButton);
        // The countdown must have started before the clock is moved on.
        waitUntil(() -> finish.getText().toString().startsWith("Finish (sending in"));
        // Moves the clock by the configured prompt timeout, so the countdown finishes the job.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(Controller.getInstance().getDeviceSpecificConfig().getScanPromptTimeoutMillis()));

        // The two batches of two pages give four pages in one PDF.
        assertTrue(read(finishedJob("SUCCESS").resolve("file-1.pdf")).contains("/Count 4"));
        // When the job ends by timeout, the user is logged out on the device.
        waitUntil(() -> "logout".equals(SdkService.getDevice().authState));
    }
}
