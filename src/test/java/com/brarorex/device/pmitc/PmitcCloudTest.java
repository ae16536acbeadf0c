/*
 * Drives the device layer in PMITC mode against the CloudServer in one ordered test, each step
 * relying on what the previous left behind: data-centre lookup, linking by code, registration,
 * connecting, user and card authentication, releasing held jobs through a dialog, uploading a
 * scan, and finally being unlinked. Platform writes of sensitive data go into a static map, so the
 * test can read the stored link state. Before the test a new temp home and server are made and
 * PMITC services created; afterwards the server is stopped.
 */
package com.brarorex.device.pmitc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brarorex.device.AppMode;
import com.brarorex.device.Platform;
import com.brarorex.device.StandIns;
import com.brarorex.device.connection.ConnectionView;
import com.brarorex.device.connection.ServerConnector;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.EventHandler;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.pmitc.linking.LinkingService;
import com.brarorex.device.pmitc.print.release.DialogAction;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;
import com.brarorex.device.pmitc.userauth.CardAssociation;
import com.brarorex.device.pmitc.userauth.UserIdentifier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.cloud.CloudServer;

/**
 * Links the device layer in PMITC mode to the cloud-service stand-in (reached by its names through
 * the hosts file and trusted through its key store), then logs in, associates a card and releases
 * held jobs and uploads a scan through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PmitcCloudTest {

    /**
     * Replaced by startCloud before each test and stopped after it.
     */
    private static CloudServer cloud;
    /**
     * The server keeps uploaded scans under this folder, as StandIns.cloud writes it into the
     * server data file.
     */
    private static Path store;
    /**
     * Holds writeSensitiveData(data, name) as name to data, so readSensitiveData(name) returns the
     * last value written.
     */
    private static final Map<String, String> sensitive = new HashMap<>();
    private static final List<String> calls = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        Path home = Files.createTempDirectory("pmitc-home");
        store = home.resolve("store");
        // Also sets this JVM's hosts file and trust store, which must happen before any name
        // lookup or TLS connection below.
        cloud = StandIns.cloud(home);
        Platform platform = StandIns.platform(home, (name, args) -> name.equals("writeSensitiveData")
                ? sensitive.put((String) args[1], (String) args[0]) : name.equals("readSensitiveData") ? sensitive.get((String) args[0]) : null);
        Controller.getInstance().initialize(StandIns.proxy(EventHandler.class, (name, args) -> null), () -> platform, AppMode.PMITC);
        // The data-centre list comes from printerapp.example: on the stand-in's port here.
        Controller.getInstance().createPmitcServices("printerapp.example", cloud.getPort());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void linksWithTheTypedCodeThenLogsInAssociatesACardAndReleasesThroughTheDialogsAndUploadsAScan() throws Exception {
        Controller controller = Controller.getInstance();
        // Without staging two regions are listed; with it a third, "Staging", appears at index 2.
        assertEquals(2, controller.getLinkingService().getDataCenters(false).getRegions().size());
        assertEquals("Staging", controller.getLinkingService().getDataCenters(true).getRegions().get(2).getRegionName());
        // Services are rebuilt against the EU host, so every later linking and registration call
        // goes there.
        controller.createPmitcServices("eu.printerapp.example", cloud.getPort());
        LinkingService linking = controller.getLinkingService();

        assertTrue(linking.getQrCode(200).getImage().length > 0);
        // Before a code is claimed no token is available, and the false answer must not throw.
        assertFalse("not linked yet: 404", linking.obtainTokenForRegistration());
        assertFalse("wrong code: 403", linking.claimLinkingCode("AAAA-0000"));
        assertTrue(linking.claimLinkingCode(StandIns.LINKING_CODE));
        // Registration stores the link state under "pmitc" in the sensitive map, with isLinked
        // true.
        assertTrue(controller.getRegistrationService().initialRegistration());
        assertTrue(sensitive.get("pmitc").contains("\"isLinked\":true"));

        // The region endpoints must be set before connecting; their names resolve through the
        // hosts file that StandIns.cloud installed.
        PmitcAuth.getInstance().setRegionCompatibilityURL("connect.eu.printerapp.example");
        PmitcAuth.getInstance().setRegionCompatibilityPort(String.valueOf(cloud.getPort()));
        PmitcAuth.getInstance().setRegionPrinterAppGWURL("eu.printerapp.example");
        PmitcAuth.getInstance().setRegionPrinterAppGWPort(String.valueOf(cloud.getPort()));
        // Only method names are recorded; shouldAttemptConnection answers true so the connector
        // proceeds to login.
        new ServerConnector().connect(StandIns.proxy(ConnectionView.class, (name, args) -> {
            calls.add(name);
            return name.equals("shouldAttemptConnection") ? Boolean.TRUE : null;
        }));
        assertEquals(calls.toString(), "showLoginScreen", calls.get(calls.size() - 1));

        ServerConnection connection = controller.getConnection();
        assertEquals("bob", connection.authenticateUserWithID("10002", "").get("userName"));
        // A wrong access code refuses the association; the next line binds the same card with
        // "10001", after which card authentication returns alice.
        assertFalse("invalid access code: 403", controller.getUserAuthService().associateToUser(new CardAssociation("0455500011", "99999")));
        assertTrue(controller.getUserAuthService().associateToUser(new CardAssociation("0455500011", "10001")));
        assertEquals("alice", connection.authenticateUserWithCard("0455500011", "").get("userName"));
        assertTrue(controller.getUserAuthService().requestAccess(new UserIdentifier("bob@example.org")));
        assertFalse(controller.getUserAuthService().requestAccess(new UserIdentifier("nobody@example.org")));

        // The release answers with a dialog for job-102 and an operation id; skipping that job
        // through the dialog finishes with no dialogs left.
        ReleaseResponse release = controller.getPrintService().release(List.of("job-101", "job-102"));
        assertEquals("job-102", release.getDialogs().get(0).getId());
        ReleaseResponse released = controller.getPrintService().submitDialogAction(release.getOperationId(),
                List.of(new DialogAction("job-102", "skip")));
        assertFalse(released.hasDialogs());
        // The server now reports 2 held jobs for alice.
        assertEquals(2, connection.getReleaseStationJobsCount("alice"));

        // Starts a scan for alice with the "scan-home" action and a filename field; the answer
        // carries the writeURL to upload to and the scanJobId.
        Map<String, String> scan = connection.integratedScanJobStarted("alice", "", "scan-home",
                List.of(Map.of("id", "filename", "value", "report")), new HashMap<>());
        byte[] pages = "%PDF-1.4 scanned pages".getBytes(StandardCharsets.UTF_8);
        assertTrue(connection.streamIntegratedScanDataPMITC(scan.get("writeURL"), new ByteArrayInputStream(pages), pages.length)
                .get("success").getAsBoolean());
        // The uploaded bytes must land unchanged as file-1.bin under the job's folder in the
        // store.
        assertArrayEquals(pages, Files.readAllBytes(store.resolve("scans").resolve(scan.get("scanJobId")).resolve("file-1.bin")));

        // Once the server drops every link, the next release throws UnlinkedApplicationException,
        // and the client must clear isLinked both in memory and in the stored "pmitc" data.
        cloud.unlinkAll();
        try {
            controller.getPrintService().release(List.of("job-102"));
            fail("an unlinked app is told so");
        } catch (UnlinkedApplicationException expected) {
            assertFalse(PmitcAuth.getInstance().isLinked());
            assertTrue(sensitive.get("pmitc").contains("\"isLinked\":false"));
        }
    }
}
