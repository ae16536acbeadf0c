/*
 * Logs in through PanelTest, starts an integrated scan job on the server, then uploads a ScanFile
 * whose stream cannot be opened. The upload must fail with the IOException, and the server's
 * stored job must end with ERROR status and the read error's message.
 */
package com.brarorex.device.scan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarorex.android.PanelTest;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class)
public class ScanUploaderTest extends PanelTest {

    @Test
    public void aFileThatCannotBeReadEndsTheServersJobInError() throws Exception {
        logIn("bob", "bob-pass");
        ServerConnection connection = Controller.getInstance().getConnection();
        // The action's id, fields and settings from the server are passed back unchanged to start
        // the job.
        ScanAction action = ScanAction.fromDetailsMap(connection.getIntegratedScanActionDetails("bob", "", "scan-home"));
        String jobId = IntegratedScanResponse.fromMap(
                connection.integratedScanJobStarted("bob", "", action.id, action.fields, action.settings)).getScanJobId();
        // Opening the stream always fails; length and rotation are zero and delete and close do
        // nothing.
        ScanFile unreadable = new ScanFile() {
            @Override
            public InputStream getInputStream() throws IOException {
                throw new IOException("Read error on the disk");
            }

            @Override
            public long getLength() {
                return 0;
            }

            @Override
            public int getRotationDegrees() {
                return 0;
            }

            @Override
            public void delete() {
            }

            @Override
            public void close() {
            }
        };

        try {
            // The failure must reach the caller as the same kind of exception after the server job
            // is ended.
            new ScanUploader(jobId, action, null).upload(Collections.singletonList(unreadable));
            fail();
        } catch (IOException expected) {
            // The job ends with the upload's failure.
        }

        // home comes from PanelTest; the server writes each scan job's state as job.json under
        // store/scans/<jobId>.
        String job = new String(Files.readAllBytes(home.resolve("store/scans/" + jobId + "/job.json")), StandardCharsets.UTF_8);
        assertTrue(job.contains("\"status\": \"ERROR\"") && job.contains("Read error on the disk"));
    }
}
