/*
 * Starts the Ricoh app under Robolectric on a simulated SdkService device and checks, in one
 * ordered test, what start-up does and how the app answers device requests while nobody is logged
 * in. The application subclass prepares the device before the app's own start-up runs. Each step
 * that the app handles asynchronously is awaited with waitFor, which keeps draining the main
 * looper until the device records the expected result or 60 seconds pass.
 */
package com.brarorex.ricoh.ssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.ricoh.ssdk.auth.PaperCutAaaProvider;
import com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter;
import com.ricoh.auth.provider.AAAServiceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;
import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** What the device tells the app while nobody is logged in, and what the app keeps running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceEventsTest.DeviceApplication.class)
public class DeviceEventsTest {

    /** The app on a device whose SDK service is running, with a file left by an older version. */
    public static class DeviceApplication extends RicohApplication {
        /**
         * Everything here runs before super.onCreate, so start-up finds an empty HDD home, the
         * older file in internal storage, and a running SDK service.
         */
        @Override
        public void onCreate() {
            // Cleared so that files left by an earlier run cannot satisfy the move checks.
            delete(new File(PlatformImpl.getHddHomeDir(this)));
            try {
                Files.write(new File(getFilesDir(), "legacy-config").toPath(), "old".getBytes(StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00c0ffee0001");
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    @Test
    public void startUpServicesAndDeviceRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkService.Device device = SdkService.getDevice();
        // Start-up finishes asynchronously; the platform is not asked for until the controller is
        // initialized.
        waitFor(() -> Controller.getInstance().isInitialized());
        Platform platform = Controller.getInstance().getPlatform();

        // HDD powered on and the older version's file moved onto it.
        assertTrue(device.hddPoweredOn);
        // The file must be on the HDD home and gone from internal storage: moved, not copied.
        assertTrue(new File(platform.getHomeDirectory(), "legacy-config").exists());
        assertFalse(new File(app.getFilesDir(), "legacy-config").exists());

        // The AAA provider is registered with the device.
        assertTrue(AAAServiceManager.getSelectedProvider() instanceof PaperCutAaaProvider);

        // The keep-alive service is started, and starts itself again when stopped.
        assertTrue(startedServices(app).contains(AlivePollingService.class.getName()));
        // The queue of started services was drained above, so the check after destroy sees only
        // the restart.
        ServiceController<AlivePollingService> service = Robolectric.buildService(AlivePollingService.class).create();
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        service.destroy();
        assertTrue(startedServices(app).contains(AlivePollingService.class.getName()));

        // Sensitive data is stored encrypted and read back.
        platform.writeSensitiveData("{\"token\":\"s3cret\"}", "secure-cache");
        String stored = new String(Files.readAllBytes(new File(platform.getHomeDirectory(), "secure-cache").toPath()), StandardCharsets.UTF_8);
        assertFalse(stored.contains("s3cret"));
        assertEquals("{\"token\":\"s3cret\"}", platform.readSensitiveData("secure-cache"));

        // Panel boot: the remote configuration web app is installed after the device was busy once.
        device.webAppInstallsBusy = 1;
        SdkService.bootPanel(app);
        waitFor(() -> device.webApps.contains("1711276062"));
        assertEquals(0, device.webAppInstallsBusy);

        // Network print and fax jobs are authorised for the fixed job users.
        SdkService.requestExternalAuth(app, "print-1", "print", "network", "jdoe", "");
        waitFor(() -> device.externalAuthResults.containsKey("print-1"));
        Bundle print = device.externalAuthResults.get("print-1");
        // A network print job for jdoe is granted printer rights only, under a fixed job user
        // whose id the device also records with its per-function permissions.
        assertTrue(print.getBoolean("RESULT"));
        assertEquals("all", print.getString("PRINTER_PERMISSION"));
        assertEquals("none", print.getString("COPIER_PERMISSION"));
        Subject subject = device.userPermissions.get(0);
        assertEquals(print.getString("USER_ID"), subject.getUserId());
        assertTrue(subject.getPrtFullColorLarge());
        assertFalse(subject.getCopyBlackSmall());

        SdkService.requestExternalAuth(app, "fax-1", "other", "network", "jdoe", "");
        waitFor(() -> device.externalAuthResults.containsKey("fax-1"));
        Bundle fax = device.externalAuthResults.get("fax-1");
        assertEquals("all", fax.getString("FAX_PERMISSION"));
        assertEquals("none", fax.getString("PRINTER_PERMISSION"));
        assertNotEquals(print.getString("USER_ID"), fax.getString("USER_ID"));
        // The fax job's user id is the converter's form of the fax user template, different from
        // the print user's id.
        assertEquals(SmartSdkCompatibleUsernameConverter.convert("PAPERCUT_RICOH_FAX_USER_####"), fax.getString("USER_ID"));

        // Nobody logged in on a local request: refused. Permissions asked for: none to give.
        SdkService.requestExternalAuth(app, "local-1", "copy", "local", "jdoe", "guess");
        waitFor(() -> device.externalAuthResults.containsKey("local-1"));
        assertFalse(device.externalAuthResults.get("local-1").getBoolean("RESULT"));
        SdkService.requestPermissions(app);
        waitFor(() -> device.permissionsReady.contains(app.getPackageName()));

        // Remote configuration from the web app, on a device in engine-off mode: woken, saved, restarted, answered.
        SdkService.changePowerMode(app, 4);
        // Lets the power-mode change be handled before the configuration change arrives.
        idle();
        SdkService.changeRemoteConfig(app, "print.example.org", 9193, "Front desk", "ab:cd:ef");
        waitFor(() -> "Front desk".equals(device.remoteConfigDeviceName));
        ConnectionConfig config = ConnectionConfig.getInstance();
        assertEquals("print.example.org", config.getServerHostname());
        assertEquals(9193, config.getServerPort());
        assertEquals("Front desk", config.getDeviceName());
        assertEquals("ab:cd:ef", config.getTrustedServerFingerprint());
        // Saving the configuration leaves the device's power mode at 0.
        assertEquals(0, device.powerMode);

        // A blank name keeps the registered one, and no fingerprint keeps the trusted one.
        device.remoteConfigDeviceName = null;
        SdkService.changeRemoteConfig(app, "10.1.2.3", 9191, "", null);
        waitFor(() -> device.remoteConfigDeviceName != null);
        assertEquals("Front desk", device.remoteConfigDeviceName);
        assertEquals("10.1.2.3", config.getServerHostname());
        assertEquals("Front desk", config.getDeviceName());
        assertEquals("ab:cd:ef", config.getTrustedServerFingerprint());
    }

    /**
     * Robolectric hands out each started service once, so every call returns only the starts since
     * the previous call.
     */
    private static java.util.List<String> startedServices(Application app) {
        java.util.List<String> names = new java.util.ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Deletes children first because a directory must be empty to be deleted; listFiles gives null
     * for a plain file or a missing path, so those are deleted or skipped directly, and failed
     * deletes are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Idles the main looper and sleeps 20 ms per round, so posted work can run between checks, and
     * fails with "timed out" if the condition is still false after 60 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs every task already queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
