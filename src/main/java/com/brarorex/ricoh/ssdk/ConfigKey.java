/*
 * Names the configuration keys that RicohDeviceSpecificConfig reads; the same strings label its
 * toString fields.
 */
package com.brarorex.ricoh.ssdk;

/**
 * String constants for string based variable keys.
 */
class ConfigKey {
    static final String AAA_ENABLED = "aaa.enabled";
    static final String HIGH_COMPRESSION_PDF_ENABLED = "scan.high-compression-pdf.enabled";
    /**
     * This value is given in whole seconds.
     */
    static final String USE_DEVICE_FUNCTIONS_TIMEOUT_SECS = "use-device-functions.timeout.seconds";
    static final String PERMISSION_PRODUCT_IDS = "permission-product-ids";
    static final String CARD_READER_ALLOW_SLEEP = "card-reader.allow-sleep";
}
