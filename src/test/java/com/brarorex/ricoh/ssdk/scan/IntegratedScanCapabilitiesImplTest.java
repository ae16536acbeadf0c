/*
 * Builds the capability map sent to the server from IntegratedScanCapabilitiesImpl and checks the
 * option lists for duplex, colour mode, resolution and file type. The order of each list counts,
 * since assertEquals compares the lists element by element.
 */
package com.brarorex.ricoh.ssdk.scan;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.brarorex.device.scan.capability.IntegratedScanCapabilitiesBuilder;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs this test with a plain Application, so none of the app's own start-up happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntegratedScanCapabilitiesImplTest {

    @Test
    public void serverCapabilitiesFollowTheScannersSupportedSettings() {
        Map<String, Object> capabilities = IntegratedScanCapabilitiesBuilder.build(new IntegratedScanCapabilitiesImpl());

        // The feeder gives duplex; TIFF/JPEG gives both file types; 100 and 150 dpi are not offered.
        assertEquals(Arrays.asList("DISABLED", "ENABLED"), capabilities.get("scan-duplex"));
        assertEquals(Arrays.asList("GRAYSCALE", "COLOR", "BLACK_AND_WHITE", "AUTO"), capabilities.get("scan-color-mode"));
        assertEquals(Arrays.asList("200", "300", "400", "600"), capabilities.get("scan-dpi"));
        assertEquals(Arrays.asList("PDF", "JPEG", "TIFF"), capabilities.get("scan-file-type"));
    }
}
