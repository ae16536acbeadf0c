/*
 * Names the scan settings and their option values, plus the key suffixes that ScanAction appends
 * to a setting name. These suffixes find the setting's label, options, selected index, visibility
 * and editability in the settings map; for example, the selected paper size index lives under
 * scan-paper-size.selected. Static helpers recognise automatic paper size and color mode values,
 * ignoring case.
 */
package com.brarorex.device.scan;

public class ScanActionSetting {

    static final String EDIT_SUFFIX = ".canEdit";
    static final String LABEL_SUFFIX = ".label";
    static final String OPTIONS_SUFFIX = ".options";
    /**
     * OPTION_LABEL_KEY and OPTION_VALUE_KEY name the entries inside each option map and are not
     * suffixes.
     */
    static final String OPTION_LABEL_KEY = "label";
    static final String OPTION_VALUE_KEY = "value";
    static final String SELECTED_SUFFIX = ".selected";
    static final String VISIBLE_SUFFIX = ".visible";

    public static final String FILE_TYPE = "scan-file-type";
    public static final String FILE_TYPE_JPEG = "JPEG";
    public static final String FILE_TYPE_TIFF = "TIFF";
    public static final String FILE_TYPE_PDF = "PDF";

    public static final String COLOR_MODE = "scan-color-mode";
    public static final String COLOR_MODE_AUTO = "AUTO";
    public static final String COLOR_MODE_COLOR = "COLOR";
    public static final String COLOR_MODE_GRAYSCALE = "GRAYSCALE";
    public static final String COLOR_MODE_BLACK_AND_WHITE = "BLACK_AND_WHITE";

    public static final String DUPLEX_MODE = "scan-duplex";
    /**
     * Simplex and duplex are expressed as the duplex setting being DISABLED or ENABLED.
     */
    public static final String DUPLEX_MODE_SIMPLEX = "DISABLED";
    public static final String DUPLEX_MODE_DUPLEX = "ENABLED";

    public static final String PAPER_SIZE = "scan-paper-size";
    public static final String PAPER_SIZE_A3 = "A3";
    public static final String PAPER_SIZE_A4 = "A4";
    public static final String PAPER_SIZE_A5 = "A5";
    public static final String PAPER_SIZE_LETTER = "LETTER";
    public static final String PAPER_SIZE_LEDGER = "11X17";
    public static final String PAPER_SIZE_LEGAL = "LEGAL";
    /**
     * isAutoPaperSize recognises only the same-size and mixed automatic values, and every other
     * paper size counts as manual.
     */
    public static final String PAPER_SIZE_AUTO_SAME = "AUTO_SAME";
    public static final String PAPER_SIZE_AUTO_MIXED = "AUTO_MIXED";

    /**
     * PMITC paper sizes end in _P or _L, and in PMITC mode ScanAction.isPortrait treats any value
     * containing _P as portrait.
     */
    public static final String PAPER_SIZE_PMITC_A3_PORTRAIT = "A3_P";
    public static final String PAPER_SIZE_PMITC_A4_PORTRAIT = "A4_P";
    public static final String PAPER_SIZE_PMITC_A4_LANDSCAPE = "A4_L";
    public static final String PAPER_SIZE_PMITC_A5_PORTRAIT = "A5_P";
    public static final String PAPER_SIZE_PMITC_A5_LANDSCAPE = "A5_L";
    public static final String PAPER_SIZE_PMITC_LETTER_PORTRAIT = "LETTER_P";
    public static final String PAPER_SIZE_PMITC_LETTER_LANDSCAPE = "LETTER_L";
    public static final String PAPER_SIZE_PMITC_LEGAL_PORTRAIT = "LEGAL_P";
    public static final String PAPER_SIZE_PMITC_LEGAL_LANDSCAPE = "LEGAL_L";
    public static final String PAPER_SIZE_PMITC_LEDGER_PORTRAIT = "LEDGER_P";
    public static final String PAPER_SIZE_PMITC_LEDGER_LANDSCAPE = "LEDGER_L";
    public static final String PAPER_SIZE_PMITC_A3_LANDSCAPE = "A3_L";

    public static final String ORIENTATION = "scan-orientation";
    public static final String ORIENTATION_PORTRAIT = "PORTRAIT";
    public static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";

    /**
     * These PMITC orientation values are degree strings, unlike the PORTRAIT and LANDSCAPE words
     * that ScanAction.isPortrait compares against.
     */
    public static final String ORIENTATION_PMITC_0_DEGREES = "0";
    public static final String ORIENTATION_PMITC_90_DEGREES = "90";

    public static final String DPI = "scan-dpi";
    public static final String DPI_100 = "100";
    public static final String DPI_200 = "200";
    public static final String DPI_300 = "300";
    public static final String DPI_400 = "400";
    public static final String DPI_600 = "600";

    /**
     * Its option values come from ClockwiseRotation.getValue when ScanAction selects or tests a
     * rotation.
     */
    public static final String CLOCKWISE_ROTATION = "scan-clockwise-rotation";

    private ScanActionSetting() {
    }

    public static boolean isAutoPaperSize(String value) {
        // True for AUTO_SAME or AUTO_MIXED in any case, such as auto_mixed. A null value gives
        // false because the constant is the receiver of equalsIgnoreCase.
        return ScanActionSetting.isAutoSamePaperSize(value) ||
               ScanActionSetting.isAutoMixedPaperSize(value);
    }

    public static boolean isAutoSamePaperSize(String value) {
        return ScanActionSetting.PAPER_SIZE_AUTO_SAME.equalsIgnoreCase(value);
    }

    public static boolean isAutoMixedPaperSize(String value) {
        return ScanActionSetting.PAPER_SIZE_AUTO_MIXED.equalsIgnoreCase(value);
    }

    public static boolean isAutoColor(String colorMode) {
        // Here the argument is the receiver, so a null color mode throws instead of returning
        // false.
        return colorMode.equalsIgnoreCase(ScanActionSetting.COLOR_MODE_AUTO);
    }

}
