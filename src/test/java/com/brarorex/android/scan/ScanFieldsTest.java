/*
 * Fills in a scan action's lookup fields and settings and checks what the server receives. Two
 * fields are picked from lookup lists. An empty file name stops the start with a dialog. In the
 * settings, JPEG with black and white is refused, and JPEG with grayscale is accepted. The
 * finished job's job.json holds each field's value and the settings, and the test checks them with
 * the field helper and Gson.
 */
package com.brarorex.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import jp.co.velralio.ssdk.function.scan.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class)
public class ScanFieldsTest extends ScanPanel {

    @Test
    public void fieldsFromTheLookupsAndSettingsGoWithTheJobAndARequiredFieldStopsTheStart() throws Exception {
        // The administrator has locked the paper size, which still has auto and fixed sizes.
        ScanFragment scan = chooseAction("Scan to my folder",
                "\"scan-paper-size.canEdit\": true", "\"scan-paper-size.canEdit\": false");
        // Field 1 is a lookup. Tapping it opens a result list, and the chosen row's text fills the
        // field.
        tap(textField(inner(scan, ScanDetailsFragment.class), 1));
        pick(R.id.resultList, "Harbour");
        tap(textField(inner(scan, ScanDetailsFragment.class), 2));
        pick(R.id.resultList, "Marketing");
        ScanDetailsFragment details = inner(scan, ScanDetailsFragment.class);
        assertTrue(textField(details, 1).getText().toString().contains("Harbour"));
        // The two lookup fields are filled, so the empty file name is the only thing that stops
        // the start.
        textField(details, 0).setText("");
        tap(details.getView().findViewById(R.id.startButton));
        waitUntil(() -> dialogShows("File name is required."));

        // The details screen is fetched again after the dialog, before its summary is read.
        details = inner(scan, ScanDetailsFragment.class);
        // The summary adds the unit to the resolution's label.
        TextView summary = details.getView().findViewById(R.id.settingsSummaryText);
        // The summary text is the assertion message, so a failure shows what was displayed.
        assertTrue(summary.getText().toString(), summary.getText().toString().endsWith(", 300 dpi"));
        textField(details, 0).setText("minutes");
        tap(details.getView().findViewById(R.id.scanSettingsButton));
        ScanSettingsFragment settings = inner(scan, ScanSettingsFragment.class);
        // The locked paper size still offers its fixed sizes.
        assertEquals(View.VISIBLE, withText(settings.getView(), "Same size").getVisibility());
        // The action's defaults: PDF at 300 dpi.
        assertTrue(radio(settings, "PDF").isChecked());
        assertTrue(radio(settings, "300").isChecked());
        tap(radio(settings, "JPEG"));
        tap(radio(settings, "Black and white"));
        tap(settings.getView().findViewById(R.id.startButton));
        // JPEG with black and white is refused, and the dialog names the format.
        waitUntil(() -> dialogShows("JPEG"));
        tap(radio(settings, "Grayscale"));
        // The originals are placed only once the settings are valid, so the refused start above
        // could not scan them.
        ScanService.getService().placeOriginals(2, null);
        tap(settings.getView().findViewById(R.id.startButton));

        Path job = finishedJob("SUCCESS");
        String sent = read(job.resolve("job.json"));
        // field returns the value's JSON text, so a string keeps its quotes.
        assertEquals("\"minutes\"", field(sent, "filename"));
        // The project value is a JSON string that holds an object, so its quotes are escaped
        // inside the outer string.
        assertEquals("\"{\\\"Code\\\":\\\"P-200\\\"}\"", field(sent, "project"));
        // The cost-centre field is sent as an array of its code and its label.
        assertEquals("[\"200\",\"Marketing\"]", field(sent, "cost-centre"));
        // With JPEG the second of the two pages has its own file.
        assertTrue(Files.exists(job.resolve("file-2.jpeg")));
        // JPEG pages are turned a quarter: the job's rotation is the action's option 1, 90 degrees.
        assertEquals("1", JsonParser.parseString(sent).getAsJsonObject().getAsJsonObject("settings")
                .get("scan-clockwise-rotation.selected").getAsString());
    }
}
