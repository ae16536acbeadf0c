/*
 * Starts the app under Robolectric on a device whose SDK service is already running. It checks
 * that the platform the app builds reports the device's model, serial number and SDK version, has
 * a scanner, and uses the package's directory under /mnt/hdd. The test polls Controller until
 * initialisation ends or 60 seconds pass, idling the main looper in between.
 */
package com.brarorex.ricoh.ssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;

import java.io.File;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformImplTest.DeviceApplication.class)
public class PlatformImplTest {

    /** The app as the host starts it, on a device whose SDK service is already running. */
    public static class DeviceApplication extends RicohApplication {
        @Override
        public void onCreate() {
            // The home directory is deleted first so that the device-info file checked by the test
            // must have been written by this start.
            delete(new File(PlatformImpl.getHddHomeDir(this)));
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    @Test
    public void platformComesUpOnTheDevice() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!Controller.getInstance().isInitialized() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        SdkService.Device device = SdkService.getDevice();
        Platform platform = Controller.getInstance().getPlatform();
        // This check comes after the loop, so a start that misses the deadline fails here rather
        // than hanging.
        assertTrue(Controller.getInstance().isInitialized());
        assertTrue(platform instanceof PlatformImpl);
        assertEquals(device.modelName, platform.getModelName());
        assertEquals(device.serialNumber, platform.getSerialNumber());
        assertNotNull(platform.getScanner());
        assertEquals(device.smartSdkVersion, platform.getSdkVersion());
        String home = "/mnt/hdd/" + RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(home, platform.getHomeDirectory());
        assertTrue(new File(home, "device-info").exists());
    }

    /**
     * Deletes depth first, since File.delete fails on a directory that still has entries.
     * listFiles gives null for a plain file or a missing path, which is then deleted directly or
     * left as it is.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
