/*
 * Runs three scan jobs in a row, each ending a different way. In the first, "new document"
 * finishes a one-page job and goes back to the details screen. In the second, nothing is scanned
 * and the prompt's countdown runs out, so the job fails with a message. In the third, the memory
 * fills up, so the job can only be finished with the pages scanned before that point. Each part
 * starts again from the details screen of the same ScanFragment.
 */
package com.brarorex.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.device.controller.Controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class)
public class ScanEndingsTest extends ScanPanel {

    @Test
    public void newDocumentReturnsToTheDetailsAndFailedScansSayWhy() throws Exception {
        ScanFragment scan = chooseAction("Scan to my folder");
        ScanDetailsFragment details = inner(scan, ScanDetailsFragment.class);
        // Ticks the checkbox only if it is not already ticked, so the job stops at the prompt
        // screen after the placed pages.
        promptForMorePages(details);

        ScanService.getService().placeOriginals(1, null);
        tap(details.getView().findViewById(R.id.startButton));
        // This finishes the one-page job and returns to the details screen for the next part.
        tap(inner(scan, ScanPromptFragment.class).getView().findViewById(R.id.scanNewDocumentButton));
        // Only one job folder exists at this point, so the one finishedJob returns through onlyJob
        // is this job's.
        assertTrue(read(finishedJob("SUCCESS").resolve("file-1.pdf")).contains("/Count 1"));

        // With nothing scanned only the prompt's countdown can finish, and the job fails.
        details = inner(scan, ScanDetailsFragment.class);
        promptForMorePages(details);
        tap(details.getView().findViewById(R.id.startButton));
        // The prompt must be active before the clock is moved on, or its countdown would not yet
        // be running.
        inner(scan, ScanPromptFragment.class);
        // Moves the main looper's clock forward by the configured prompt timeout, so the countdown
        // runs out without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Controller.getInstance().getDeviceSpecificConfig().getScanPromptTimeoutMillis()));
        waitUntil(() -> dialogShows("No pages were scanned."));

        // When the memory is full, the pages scanned so far (all but the last) can only be sent.
        details = inner(scan, ScanDetailsFragment.class);
        promptForMorePages(details);
        // Of the three originals, the last cannot be stored because memory is full, so two pages
        // can be sent.
        ScanService.getService().placeOriginals(3, ScanJobStateReason.MEMORY_OVER);
        tap(details.getView().findViewById(R.id.startButton));
        View full = inner(scan, ScanPromptFragment.class).getView();
        assertEquals("The device memory is full.", ((TextView) full.findViewById(R.id.title)).getText().toString());
        // With the memory full, continuing is not offered and only finishing is.
        assertEquals(View.GONE, full.findViewById(R.id.continueScanButton).getVisibility());
        tap(full.findViewById(R.id.finishButton));
        // Every job folder is searched here, because earlier jobs left folders behind and onlyJob
        // would return whichever is listed first.
        waitUntil(() -> received("/Count 2") && !Controller.getInstance().getScanController().isViewRegistered());
    }

    /**
     * Returns false while store/scans cannot be listed, so waitUntil keeps polling.
     */
    private boolean received(String text) {
        try (Stream<Path> jobs = Files.list(home.resolve("store/scans"))) {
            return jobs.anyMatch(job -> Files.exists(job.resolve("file-1.pdf")) && readQuietly(job.resolve("file-1.pdf")).contains(text));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any read failure, such as a file still being written, gives text without the marker, so the
     * job counts as not yet received.
     */
    private static String readQuietly(Path file) {
        try {
            return read(file);
        } catch (Exception e) {
            return "";
        }
    }
}
