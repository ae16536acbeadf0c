package com.brarorex.device.scan;

/**
 * Status strings are compared with equals, so case must match exactly.
 */
class IntegratedScanStatus {

    static final String INTEGRATED_SCAN_ERROR_STATUS = "ERROR";
    static final String INTEGRATED_SCAN_SUCCESS_STATUS = "SUCCESS";
    static final String INTEGRATED_SCAN_CANCELLED_STATUS = "CANCELLED";

    private IntegratedScanStatus() {
        // private no args constructor to prevent instantiation
    }

}
