/*
 * Checks how ScanAttributeConverter turns a ScanAction's selected settings into the scanner's
 * request attributes, and how ScannerImpl picks a rotation. It uses a device configuration with
 * every setting at its default and firmware that can't fetch files from the HDD. Each ScanAction
 * comes from action, which gives every setting a single option and selects it, so the converter
 * sees exactly the values named.
 */
package com.brarorex.ricoh.ssdk.scan;

import static org.junit.Assert.assertEquals;

import com.brarorex.device.PlatformFunctions;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.capability.ClockwiseRotation;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalOrientation;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSide;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanColor;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's configuration reads Android resources, so this runs on Robolectric, without the app. */
@RunWith(RobolectricTestRunner.class)
public class ScanAttributeConverterTest {

    /**
     * The firmware reports no HDD file retrieval; that is the only capability this anonymous class
     * overrides.
     */
    private final ScanAttributeConverter converter = new ScanAttributeConverter(config(), new ScanFirmwareCapabilities() {
        @Override
        public boolean isFileRetrievalFromHddSupported() {
            return false;
        }
    });

    /** The device's configuration with every setting at its default. */
    private static RicohDeviceSpecificConfig config() {
        RicohDeviceSpecificConfig config = new RicohDeviceSpecificConfig("ricoh", new PlatformFunctions() {
            public boolean hasScanner() {
                return true;
            }

            public boolean hasCopier() {
                return true;
            }

            public boolean hasFax() {
                return true;
            }
        });
        config.configure(new Hashtable<>(), new Hashtable<>());
        return config;
    }

    @Test
    public void blackAndWhitePdfIsConvertedToTheScannersAttributes() {
        // The worked case is a PDF in black and white, A4, 300 dpi, with duplex on; the first
        // argument is null here.
        ScanRequestAttributeSet attributes = converter.getAttributes(null, action("PDF", "BLACK_AND_WHITE", "A4", "300", "ENABLED"));

        Map<?, ?> file = (Map<?, ?>) attributes.get(FileSetting.class).getValue();
        assertEquals(FileSetting.FileFormat.PDF, file.get("fileFormat"));
        // Black and white PDF is compressed with MMR, and duplex ENABLED gives the TOP_TO_TOP
        // original side.
        assertEquals(FileSetting.CompressionMethod.MMR, file.get("compressionMethod"));
        assertEquals(ScanColor.MONOCHROME_TEXT_PHOTO, attributes.get(ScanColor.class));
        assertEquals(ScanResolution.DPI_300, attributes.get(ScanResolution.class));
        assertEquals(OriginalSide.TOP_TO_TOP, attributes.get(OriginalSide.class));
        assertEquals(OriginalOrientation.READABLE, attributes.get(OriginalOrientation.class));
        // OriginalSize is compared by its value, not as the attribute object.
        assertEquals(new OriginalSize(MediaSizeName.ISO_A4).getValue(), attributes.get(OriginalSize.class).getValue());
    }

    @Test
    public void autoColourJpegIsScannedInColourAndRotated() {
        ScanAction jpeg = action("JPEG", "AUTO", "A4", "200", "DISABLED");
        ScanRequestAttributeSet attributes = converter.getAttributes(null, jpeg);

        Map<?, ?> file = (Map<?, ?>) attributes.get(FileSetting.class).getValue();
        // JPEG output is single-page, so multiPageFormat is false. AUTO colour is scanned as
        // COLOR_TEXT_PHOTO.
        assertEquals(false, file.get("multiPageFormat"));
        assertEquals(FileSetting.CompressionMethod.JPEG, file.get("compressionMethod"));
        assertEquals(ScanColor.COLOR_TEXT_PHOTO, attributes.get(ScanColor.class));
        // The two rotation checks differ only in file type: JPEG gets 90 degrees clockwise and PDF
        // gets none, with AUTO colour, A4 and 200 dpi in both.
        assertEquals(ClockwiseRotation.DEGREES_90, new ScannerImpl(null, null, ScanService.getService()).getRotation(jpeg));
        assertEquals(ClockwiseRotation.NONE, new ScannerImpl(null, null, ScanService.getService())
                .getRotation(action("PDF", "AUTO", "A4", "200", "DISABLED")));
    }

    /**
     * Each setting, with orientation fixed at PORTRAIT, is given as a one-option list with index 0
     * selected.
     */
    private static ScanAction action(String fileType, String colorMode, String paperSize, String dpi, String duplex) {
        ScanAction action = new ScanAction();
        action.settings = new HashMap<>();
        select(action, "scan-file-type", fileType);
        select(action, "scan-color-mode", colorMode);
        select(action, "scan-paper-size", paperSize);
        select(action, "scan-orientation", "PORTRAIT");
        select(action, "scan-dpi", dpi);
        select(action, "scan-duplex", duplex);
        return action;
    }

    /**
     * Writes the flat keys the converter reads. For scan-dpi and 300, scan-dpi.options holds
     * [{label=300, value=300}] and scan-dpi.selected holds the string 0, an index into that list.
     */
    private static void select(ScanAction action, String setting, String value) {
        Map<String, String> option = new HashMap<>();
        option.put("label", value);
        option.put("value", value);
        action.settings.put(setting + ".options", Arrays.asList(option));
        action.settings.put(setting + ".selected", "0");
    }
}
