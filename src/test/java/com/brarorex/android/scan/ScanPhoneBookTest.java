/*
 * Fills a fax number from the phone book, then cancels the job from its prompt. A search narrows
 * the contacts to one, and picking it writes the number into the first field. Pressing back at the
 * prompt ends the job as CANCELLED. Two more back presses leave scanning, and the device is
 * locked. The number sent to the server is then read from job.json.
 */
package com.brarorex.android.scan;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.device.controller.Controller;

import java.nio.file.Path;

import jp.co.velralio.ssdk.function.scan.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class)
public class ScanPhoneBookTest extends ScanPanel {

    @Test
    public void faxNumberComesFromThePhoneBookAndCancelEndsTheJob() throws Exception {
        ScanFragment scan = chooseAction("Scan to fax");
        ScanDetailsFragment details = inner(scan, ScanDetailsFragment.class);
        promptForMorePages(details);
        tap(details.getView().findViewById(R.id.phoneBookButton));
        EditText search = find(R.id.searchText);
        // The search narrows the contacts to one entry, and the test waits for it before picking.
        search.setText("Library");
        RecyclerView contacts = find(R.id.contactList);
        waitUntil(() -> contacts.getChildCount() == 1);
        pick(R.id.contactList, "Library Desk");
        details = inner(scan, ScanDetailsFragment.class);
        // The number is shown exactly as stored, with spaces and a country prefix.
        assertEquals("+61 3 5550 1002", textField(details, 0).getText().toString());

        ScanService.getService().placeOriginals(1, null);
        tap(details.getView().findViewById(R.id.startButton));
        inner(scan, ScanPromptFragment.class);
        // Pressing back at the prompt cancels the job instead of finishing it.
        activity.onBackPressed();
        Path job = finishedJob("CANCELLED");

        // Back from the details and from the action list leaves scanning and locks the device.
        inner(scan, ScanDetailsFragment.class);
        // Back from the details goes to the action list, and back from there leaves scanning.
        activity.onBackPressed();
        inner(scan, ScanActionsFragment.class);
        activity.onBackPressed();
        waitUntil(() -> Controller.getInstance().getPlatform().isDeviceLocked());

        // The number reaches the server as a JSON string in the fax number field.
        assertEquals("\"+61 3 5550 1002\"", field(read(job.resolve("job.json")), "type-field.fax-number"));
    }
}
