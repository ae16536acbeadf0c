/*
 * Holds the configuration key strings for this package. The private constructor prevents
 * instantiation, and because the constants are package-private, only classes in the config package
 * can use them.
 */
package com.brarorex.ricoh.ssdk.config;

class ConfigKey {
    private ConfigKey() {
    }

    static final String AAA_ENABLED = "aaa.enabled";
    static final String CARD_READER_ALLOW_SLEEP = "card-reader.allow-sleep";
    static final String USE_DEVICE_FUNCTIONS_TIMEOUT_SECS = "use-device-functions.timeout.seconds";
    static final String FUNCTION_PRIORITY_COMPATIBILITY_ENABLED = "function-priority-compatibility.enabled";
    static final String PERMISSION_PRODUCT_IDS = "permission-product-ids";
    static final String SCAN_HIGH_COMPRESSION_PDF_ENABLED = "scan.high-compression-pdf.enabled";
    /**
     * The two literals concatenate into one key, scan.high-compression-pdf.image-quality-priority;
     * the two color keys below are joined the same way.
     */
    static final String SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY = "scan.high-compression-pdf"
            + ".image-quality-priority";
    static final String SCAN_COLOR_COMPRESSION_LEVEL = "scan.color.compression-level";
    static final String SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL = "scan.high-compression-pdf.color"
            + ".compression-level";
    static final String SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_METHOD = "scan.high-compression-pdf.color"
            + ".compression-method";
    static final String SCAN_UPLOAD_ASYNC_DISABLED = "scan.upload.async-disabled";
    static final String SCAN_UPLOAD_CONCURRENT_LIMIT = "scan.upload.concurrent-limit";
}
