/*
 * Runs a scan in the PMITC application. A start with an empty file name is refused before any job
 * reaches the server. A second start with a name finishes a two-page PDF. The test uses the
 * helpers ScanPanel provides.
 */
package com.brarorex.android.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;

import java.nio.file.Files;
import java.nio.file.Path;

import jp.co.velralio.ssdk.function.scan.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A scan in the PMITC app: the service checks the fields first, and the pages go to the job's signed upload URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.PmitcApplication.class)
public class PmitcScanTest extends ScanPanel {

    @Test
    public void theServiceRejectsAFieldBeforeAnyJobStartsThenThePagesAreUploadedToTheSignedUrl() throws Exception {
        // The app is started and linked here instead of through chooseAction's login, so the test
        // calls chooseOnScanScreen directly.
        startPmitcApp();
        linkAndLogIn("10002");
        tap(R.id.integratedScanningButton);
        ScanFragment scan = chooseOnScanScreen("Scan to my folder");
        ScanDetailsFragment details = inner(scan, ScanDetailsFragment.class);
        textField(details, 0).setText("");
        // The originals are placed before the first start, so only the field check keeps a job
        // from beginning.
        ScanService.getService().placeOriginals(2, null);
        tap(details.getView().findViewById(R.id.startButton));
        waitUntil(() -> dialogShows("File name is required."));
        // The field is fetched again through inner, which waits until the details screen is active
        // with a view once the dialog has shown.
        EditText fileName = textField(inner(scan, ScanDetailsFragment.class), 0);
        assertTrue(fileName.hasFocus());
        // No store/scans folder means no job was created on the server.
        assertFalse(Files.exists(home.resolve("store/scans")));

        fileName.setText("minutes");
        tap(inner(scan, ScanDetailsFragment.class).getView().findViewById(R.id.startButton));
        // finishedJob waits for a SUCCESS status in job.json and for the scan view to be
        // unregistered.
        Path job = finishedJob("SUCCESS");
        // The PDF's page count matches the two originals placed.
        assertTrue(read(job.resolve("file-1.pdf")).contains("/Count 2"));
    }
}
