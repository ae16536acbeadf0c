/*
 * Runs ServerConnector against the application-server AppServer on a loopback port and checks
 * which ConnectionView calls it makes, each recorded as a string. Before every test a fresh server
 * starts over a new copy of the data file in a shared temp home, and the Controller singleton is
 * initialized in MF mode with a proxy Platform. After every test the connection is closed and the
 * server stopped. connect points ConnectionConfig at the current server and clears the recorded
 * calls first, so each assertion sees only that attempt.
 */
package com.brarorex.device.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brarorex.device.AppMode;
import com.brarorex.device.Platform;
import com.brarorex.device.StandIns;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.EventHandler;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.device.init.MessageConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.InvalidServerSessionException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.appserver.AppServer;

/**
 * Connects the device layer to the application-server stand-in started on a loopback port with a
 * copy of its data file. A plain Application keeps the app's own start-up out of the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerConnectorTest {

    /**
     * Created by the first setUp and shared by later tests; every server start rewrites data.json
     * and points the store inside it.
     */
    private static Path home;
    /**
     * Static and read by the platform handler on every getDeviceType call, so a test that changes
     * it must restore it or later tests inherit the new type.
     */
    private static String deviceType = "RICOH_SMARTSDK";

    private final List<String> calls = new ArrayList<>();
    /**
     * Records a no-argument call as its bare name and others with their arguments, e.g.
     * "showDuplicateDeviceError[Library Copier]"; true for shouldAttemptConnection lets the
     * connector go on, and any other boolean answers false through StandIns.proxy.
     */
    private final ConnectionView view = StandIns.proxy(ConnectionView.class, (name, args) -> {
        calls.add(name + (args == null ? "" : Arrays.toString(args)));
        return name.equals("shouldAttemptConnection") ? Boolean.TRUE : null;
    });
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("device-home");
        }
        // Port 0 lets the system pick a free port; connect reads the actual one back from the
        // server.
        startServer(0);
        // Only getDeviceType is overridden; every other Platform call gets StandIns.platform's
        // default answer.
        Platform platform = StandIns.platform(home, (name, args) -> name.equals("getDeviceType") ? deviceType : null);
        Controller.getInstance().initialize(StandIns.proxy(EventHandler.class, (name, args) -> null), () -> platform, AppMode.MF);
    }

    @After
    public void tearDown() {
        // Closed before the server stops so the controller's connection is not left pointing at a
        // dead port for the next test.
        Controller.getInstance().closeConnectionAndCleanup();
        server.stop();
    }

    @Test
    public void connectsRegistersLoadsTheServerConfigurationAndShowsLogin() {
        connect("Front desk");

        // Login must be the last thing shown, after configuration was retrieved.
        assertEquals("showLoginScreen", calls.get(calls.size() - 1));
        assertTrue(calls.contains("retrievingConfiguration"));
        assertEquals("Welcome to the campus print service", MessageConfig.getInstance().get(MessageConfig.WELCOME));
        assertTrue(SystemConfig.getInstance().isIntegratedScanningEnabled());
        assertEquals(3, Controller.getInstance().getConnection().getReleaseStationJobsCount("alice"));
    }

    @Test
    public void registrationErrorsFromTheServerAreShown() {
        // The server answers this name with a duplicate-device error, which reaches the view with
        // the name as its argument.
        connect("Library Copier");
        assertTrue(calls.toString(), calls.contains("showDuplicateDeviceError[Library Copier]"));

        // Calls are cleared on each connect, so the unlicensed error checked below comes from the
        // "Back office" attempt made after "Front desk" registered.
        connect("Front desk");
        connect("Back office");
        assertTrue(calls.toString(), calls.contains("showUnlicensedError"));

        // Restored in finally even if connect throws, since the field is static and read by every
        // later test's platform.
        deviceType = "PHOTOCOPIER";
        try {
            connect("Front desk");
        } finally {
            deviceType = "RICOH_SMARTSDK";
        }
        assertTrue(calls.toString(), calls.contains("showInvalidDeviceTypeError"));
    }

    @Test
    public void anOldServerApiVersionStopsConnecting() throws Exception {
        server.stop();
        // Each pair is (text, replacement) applied to the data file; serverData fails the test if
        // "1.7.0" is not found, so a changed data file cannot silently skip the edit.
        startServer(0, "\"apiVersion\": \"1.7.0\"", "\"apiVersion\": \"1.5.2\"");

        connect("Front desk");

        assertTrue(calls.toString(), calls.contains("showUnsupportedServerApiVersion"));
        assertFalse(calls.contains("showLoginScreen"));
    }

    @Test
    public void aStatusUpdateRenewsTheSessionAfterTheServerRestarts() throws Exception {
        connect("Front desk");
        // Restarting on the same port keeps ConnectionConfig valid, while the new server holds
        // none of the old sessions.
        int port = server.getPort();
        server.stop();
        startServer(port);
        try {
            Controller.getInstance().getConnection().getReleaseStationJobsCount("alice");
            fail("the restarted server should not know the session");
        } catch (InvalidServerSessionException expected) {
            // renewed by the status update below
        }

        // The renewal happens asynchronously, so the loop below polls: up to 51 attempts with 50
        // sleeps of 100 ms, about 5 s, before the last InvalidServerSessionException is rethrown.
        Controller.getInstance().issueAwaitingLoginStatusUpdate();

        for (int i = 0; ; i++) {
            try {
                assertEquals(3, Controller.getInstance().getConnection().getReleaseStationJobsCount("alice"));
                break;
            } catch (InvalidServerSessionException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private void startServer(int port, String... edits) throws Exception {
        // Builds the data file from the shared home with the given edits, so each server sees a
        // fresh copy.
        server = new AppServer(StandIns.serverData(home, edits), port, null, null);
    }

    private void connect(String deviceName) {
        ConnectionConfig config = ConnectionConfig.getInstance();
        config.setServerHostname("127.0.0.1");
        config.setServerPort(server.getPort());
        config.setDeviceName(deviceName);
        // Cleared before connecting so earlier attempts' calls cannot satisfy an assertion.
        calls.clear();
        new ServerConnector().connect(view);
    }
}
