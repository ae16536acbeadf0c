/*
 * Turns the paper size chosen for a scan action into the scan SDK's MediaSizeName with the right
 * orientation, and checks whether the device supports it. The size is a setting string such as
 * "A4" or "LETTER_L". convert picks the portrait or landscape table from the action and reads the
 * "scan-paper-size" setting; an unknown string is logged and gives null. isPaperSizeSupported
 * accepts auto selection outright. Otherwise it converts the size and looks for its value among
 * the device's supported original sizes, and a lookup failure gives false.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.scan.ScanAction;

import java.util.List;

import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RicohPaperSize {

    private static final Logger logger = LoggerFactory.getLogger(RicohPaperSize.class);

    /**
     * Used only to query the supported original sizes.
     */
    private final ScanService scanService;

    RicohPaperSize(final ScanService scanService) {
        this.scanService = scanService;
    }

    MediaSizeName convert(final ScanAction scanAction) {
        if (scanAction.isPortrait()) {
            return getPortrait(scanAction);
        }
        return getLandscape(scanAction);
    }

    MediaSizeName getLandscape(final ScanAction scanAction) {
        return getPaperSizeAttributeLandscape(scanAction.getSelectedSettingValue("scan-paper-size"));
    }

    MediaSizeName getPaperSizeAttribute(final String paperSize, final boolean portrait) {
        // Lets a caller convert a size string without a ScanAction, choosing the table by the
        // flag.
        return portrait ? getPaperSizeAttributePortrait(paperSize) : getPaperSizeAttributeLandscape(paperSize);
    }

    private static MediaSizeName getPaperSizeAttributeLandscape(final String paperSize) {
        // The string is upper-cased first, so "a4" also matches, and a null string throws here.
        // Plain names and the _L suffix both map to landscape values, and LEDGER_L or 11X17 give
        // the 11x17 landscape size.
        switch(paperSize.toUpperCase()) {
            case "LETTER":
            case "LETTER_L":
                return MediaSizeName.NA_LETTER_LANDSCAPE;
            case "LEDGER_L":
            case "11X17":
                return MediaSizeName.SIZE_11X17_LANDSCAPE;
            case "A3":
            case "A3_L":
                return MediaSizeName.ISO_A3_LANDSCAPE;
            case "A4":
            case "A4_L":
                return MediaSizeName.ISO_A4_LANDSCAPE;
            case "A5":
            case "A5_L":
                return MediaSizeName.ISO_A5_LANDSCAPE;
            case "LEGAL":
            case "LEGAL_L":
                return MediaSizeName.NA_LEGAL_LANDSCAPE;
            default:
                logger.error("Unexpected paper size {}", paperSize);
                return null;
        }
    }

    private static MediaSizeName getPaperSizeAttributePortrait(final String paperSize) {
        // Portrait counterpart of the table above: "Legal_p" upper-cases to LEGAL_P and gives
        // NA_LEGAL, and "11x17" gives SIZE_11X17.
        switch(paperSize.toUpperCase()) {
            case "LETTER":
            case "LETTER_P":
                return MediaSizeName.NA_LETTER;
            case "LEDGER_P":
            case "11X17":
                return MediaSizeName.SIZE_11X17;
            case "A3":
            case "A3_P":
                return MediaSizeName.ISO_A3;
            case "A4":
            case "A4_P":
                return MediaSizeName.ISO_A4;
            case "A5":
            case "A5_P":
                return MediaSizeName.ISO_A5;
            case "LEGAL":
            case "LEGAL_P":
                return MediaSizeName.NA_LEGAL;
            default:
                logger.error("Unexpected paper size {}", paperSize);
                return null;
        }
    }

    private MediaSizeName getPortrait(final ScanAction scanAction) {
        return getPaperSizeAttributePortrait(scanAction.getSelectedSettingValue("scan-paper-size"));
    }

    boolean isPaperSizeSupported(final ScanAction scanAction) {
        // Auto size is accepted without asking the device; otherwise a size that convert cannot
        // map comes back null and is reported as unsupported.
        return scanAction.isAutoPaperSizeSelected() || isPaperSizeSupported(convert(scanAction));
    }

    boolean isPaperSizeSupported(final MediaSizeName paperSize) {
        try {
            // The device list is fetched on every call, not cached, and is cast to a list of
            // media-size strings.
            final List<String> originalSizes = (List<String>) scanService.getSupportedAttributeValues(OriginalSize.class);
            // Matching is by string value, so the size's getValue text must appear exactly in the
            // device list.
            return paperSize != null && originalSizes != null && originalSizes.contains(paperSize.getValue());
        } catch (ScanResponseException ex) {
            logger.error("Failed to get supported attribute from scan service. Status code: {}. Errors: {}",
                    ex.getStatusCode(),
                    ex.getErrors(),
                    ex);
            return false;
        }
    }
}
