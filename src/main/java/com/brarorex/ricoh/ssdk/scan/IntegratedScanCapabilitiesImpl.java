/*
 * Reports the scan options the device supports by asking the ScanService for the supported values
 * of one request attribute at a time. Each getter translates those device values into the
 * application's own enums. Every query goes through getSupportedAttributeFromScanService, which
 * returns null when the service raises ScanResponseException; each caller treats null as nothing
 * reported and returns only its fixed entries or an empty list. Device values with no mapping are
 * dropped, some of them logged at debug. Paper sizes depend on the controller's app mode: PMITC
 * mode maps sizes with their orientation, while the other mode maps a smaller set and appends four
 * fixed sizes.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.capability.ClockwiseRotation;
import com.brarorex.device.scan.capability.ColorMode;
import com.brarorex.device.scan.capability.Dpi;
import com.brarorex.device.scan.capability.DuplexMode;
import com.brarorex.device.scan.capability.FileType;
import com.brarorex.device.scan.capability.IntegratedScanCapabilities;
import com.brarorex.device.scan.capability.Orientation;
import com.brarorex.device.scan.capability.PaperSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanColor;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanDevice;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanResolution;
import jp.co.velralio.ssdk.function.scan.supported.FileSettingSupported;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedScanCapabilitiesImpl implements IntegratedScanCapabilities {

    private static final Logger logger = LoggerFactory.getLogger(IntegratedScanCapabilitiesImpl.class);
    /**
     * Service handle obtained once at construction and used for every supported-value query.
     */
    private final ScanService scanService;

    public IntegratedScanCapabilitiesImpl() {
        this.scanService = ScanService.getService();
    }

    @Override
    public List<ColorMode> getColorModes() {
        // Result order follows the order in which the service lists the colours; values other than
        // the four matched below are skipped without logging.
        final List<ColorMode> colorModes = new ArrayList<ColorMode>();
        final List<ScanColor> scanColors = getSupportedAttributeFromScanService(ScanColor.class);
        if (scanColors != null) {
            for (final ScanColor scanColor : scanColors) {
                if (ScanColor.COLOR_TEXT_PHOTO.equals(scanColor)) {
                    colorModes.add(ColorMode.COLOR);
                } else if (ScanColor.GRAYSCALE.equals(scanColor)) {
                    colorModes.add(ColorMode.GRAYSCALE);
                } else if (ScanColor.MONOCHROME_TEXT.equals(scanColor)) {
                    colorModes.add(ColorMode.BLACK_AND_WHITE);
                } else if (ScanColor.AUTO_COLOR.equals(scanColor)) {
                    colorModes.add(ColorMode.AUTO);
                }
            }
        }
        return colorModes;
    }

    @Override
    public List<DuplexMode> getDuplexModes() {
        final List<DuplexMode> duplexModes = new ArrayList<DuplexMode>();
        // Simplex is always offered, and duplex is added only when the automatic document feeder
        // is a supported scan device, so a failed query leaves just simplex.
        duplexModes.add(DuplexMode.SIMPLEX);

        final List<ScanDevice> scanDevices = getSupportedAttributeFromScanService(ScanDevice.class);
        if (scanDevices != null && scanDevices.contains(ScanDevice.ADF)) {
            duplexModes.add(DuplexMode.DUPLEX);
        }
        return duplexModes;
    }

    @Override
    public List<FileType> getFileTypes() {
        final List<FileType> fileTypes = new ArrayList<FileType>();
        // For FileSetting the service yields a FileSettingSupported object rather than a list, so
        // the generic helper is bound to that type here.
        final FileSettingSupported fileSettingSupported = getSupportedAttributeFromScanService(FileSetting.class);
        if (fileSettingSupported != null) {
            for (FileSetting.FileFormat fileFormat : fileSettingSupported.getFileFormatList()) {
                if (FileSetting.FileFormat.PDF.equals(fileFormat)) {
                    fileTypes.add(FileType.PDF);
                } else if (FileSetting.FileFormat.TIFF_JPEG.equals(fileFormat)) {
                    fileTypes.add(FileType.JPEG);
                    fileTypes.add(FileType.TIFF);
                } else {
                    logger.debug("Unhandled file type: {}", fileFormat);
                }
            }
        }
        return fileTypes;
    }

    @Override
    public List<Orientation> getOrientations() {
        final List<Orientation> orientations = new ArrayList<Orientation>();
        // The device is not queried; both orientations are always returned.
        orientations.add(Orientation.PORTRAIT);
        orientations.add(Orientation.LANDSCAPE);
        return orientations;
    }

    @Override
    public List<PaperSize> getPaperSizes() {
        // The app mode is read on every call, so the mapping follows the controller's current
        // mode.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            return getPMITCPaperSizes();
        } else {
            return getMFPaperSizes();
        }
    }

    private List<PaperSize> getMFPaperSizes() {
        final List<PaperSize> paperSizes = new ArrayList<PaperSize>();
        // Supported sizes arrive as strings and are compared with the getValue strings of the
        // MediaSizeName and OriginalSize constants.
        final List<String> originalSizes = getSupportedAttributeFromScanService(OriginalSize.class);
        logger.debug("MFD supported paper sizes: {}", originalSizes);
        if (originalSizes != null) {
            for (final String originalSize : originalSizes) {
                // In this mode only landscape A3, landscape 11x17, auto and mixed are mapped;
                // portrait variants and every other value are ignored.
                if (MediaSizeName.ISO_A3_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.A3);
                } else if (MediaSizeName.SIZE_11X17_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.LEDGER);
                } else if (OriginalSize.AUTO.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.AUTO_SAME);
                } else if (OriginalSize.MIXED.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.AUTO_MIXED);
                }
            }
        }
        // These four are appended after the device-reported sizes whatever the device returned,
        // even when the query failed, so this list is never empty.
        paperSizes.add(PaperSize.A4);
        paperSizes.add(PaperSize.A5);
        paperSizes.add(PaperSize.LEGAL);
        paperSizes.add(PaperSize.LETTER);
        return paperSizes;
    }

    private List<PaperSize> getPMITCPaperSizes() {
        final List<PaperSize> paperSizes = new ArrayList<PaperSize>();
        // Unlike the other mode, every size is mapped to an entry carrying its orientation and no
        // fixed sizes are appended, so a failed query gives an empty list.
        final List<String> originalSizes = getSupportedAttributeFromScanService(OriginalSize.class);
        logger.debug("MFD supported paper sizes: {}", originalSizes);
        if (originalSizes != null) {
            for (final String originalSize : originalSizes) {
                if (MediaSizeName.SIZE_11X17_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_LEDGER_LANDSCAPE);
                } else if (MediaSizeName.SIZE_11X17.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_LEDGER_PORTRAIT);
                } else if (MediaSizeName.NA_LEGAL_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_LEGAL_LANDSCAPE);
                } else if (MediaSizeName.NA_LEGAL.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_LEGAL_PORTRAIT);
                } else if (MediaSizeName.NA_LETTER_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_LETTER_LANDSCAPE);
                } else if (MediaSizeName.NA_LETTER.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_LETTER_PORTRAIT);
                } else if (MediaSizeName.ISO_A3_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_A3_LANDSCAPE);
                } else if (MediaSizeName.ISO_A3.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_A3_PORTRAIT);
                } else if (MediaSizeName.ISO_A4_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_A4_LANDSCAPE);
                } else if (MediaSizeName.ISO_A4.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_A4_PORTRAIT);
                } else if (MediaSizeName.ISO_A5_LANDSCAPE.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_A5_LANDSCAPE);
                } else if (MediaSizeName.ISO_A5.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.PMITC_A5_PORTRAIT);
                } else if (OriginalSize.AUTO.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.AUTO_SAME);
                } else if (OriginalSize.MIXED.getValue().equals(originalSize)) {
                    paperSizes.add(PaperSize.AUTO_MIXED);
                }
            }
        }
        return paperSizes;
    }

    @Override
    public List<Dpi> getDpis() {
        final List<Dpi> dpis = new ArrayList<Dpi>();
        final List<ScanResolution> scanResolutions = getSupportedAttributeFromScanService(ScanResolution.class);
        if (scanResolutions != null) {
            for (ScanResolution scanResolution : scanResolutions) {
                // 100 and 150 dpi are matched but add nothing, so they never appear in the result;
                // 200 to 600 map one to one, and any other resolution reaches default and is only
                // logged.
                switch (scanResolution) {
                    case DPI_100:
                        break;
                    case DPI_150:
                        break;
                    case DPI_200:
                        dpis.add(Dpi.DPI_200);
                        break;
                    case DPI_300:
                        dpis.add(Dpi.DPI_300);
                        break;
                    case DPI_400:
                        dpis.add(Dpi.DPI_400);
                        break;
                    case DPI_600:
                        dpis.add(Dpi.DPI_600);
                        break;
                    default:
                        logger.debug("Unhandled DPI: {}", scanResolution);
                        break;
                }
            }
        }
        return dpis;
    }

    /**
     * The target type is inferred from the caller's assignment, for example List<ScanColor> or
     * FileSettingSupported; the cast is not checked here, so a mismatch surfaces as a
     * ClassCastException in the caller.
     */
    @SuppressWarnings("unchecked")
    private <T> T getSupportedAttributeFromScanService(Class<? extends ScanRequestAttribute> clazz) {
        try {
            return (T) scanService.getSupportedAttributeValues(clazz);
        } catch (ScanResponseException ex) {
            logger.error("Failed to get supported attribute from scan service. Status code: {}. Errors: {}",
                    ex.getStatusCode(),
                    ex.getErrors(),
                    ex);
            // Null signals failure, and every caller in this class tests for it; the exception is
            // logged with the service's status code and error list.
            return null;
        }
    }

    @Override
    public List<ClockwiseRotation> getSupportedRotations() {
        // Fixed list of none, 90 and 270 degrees; the device is not queried, and the list from
        // Arrays.asList cannot grow.
        return Arrays.asList(ClockwiseRotation.NONE, ClockwiseRotation.DEGREES_90, ClockwiseRotation.DEGREES_270);
    }

}
