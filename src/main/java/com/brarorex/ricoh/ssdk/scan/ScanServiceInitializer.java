/*
 * Polls the scan service once a second until it answers, then decides whether scanning is offered.
 * A service that answers counts as available unless the device supports the OriginalOutputExit
 * attribute, which the code treats as a wide-format device. After the first failed poll it wakes
 * the device once through the given power mode. The call blocks its caller for up to about a
 * minute.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.DevicePowerMode;

import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalOutputExit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanServiceInitializer {

    private static final Logger logger = LoggerFactory.getLogger(ScanServiceInitializer.class);

    /**
     * With 60 attempts and 1000 ms between them, initialize waits roughly one minute before giving
     * up.
     */
    private static final long CHECK_SCANNER_AVAILABLE_WAIT_MS = 1000L;
    private static final int CHECK_SCANNER_AVAILABLE_MAX_ATTEMPTS = 60;

    private ScanServiceInitializer() {
        // Instantiation prevented
    }

    public static boolean initialize(DevicePowerMode panelSleep) {
        logger.debug("Determining if scanner is available");

        boolean scannerAvailable = false;
        int checkAttempts = 0;

        while (checkAttempts < CHECK_SCANNER_AVAILABLE_MAX_ATTEMPTS) {
            if (isScannerServiceAvailable(checkAttempts)) {
                // A wide-format device that answers still yields false.
                scannerAvailable = !isWideFormatDevice();
                break;
            }

            ++checkAttempts;

            // checkAttempts is 1 only after the first failure, so wake runs once per initialize
            // call.
            if (checkAttempts == 1) {
                // Issue a wake once, as the device might be asleep
                logger.debug("Attempting to wake device");
                panelSleep.wake();
            }

            Controller.sleep(CHECK_SCANNER_AVAILABLE_WAIT_MS);
        }

        // This is reached only when the loop runs out; a successful check breaks before the
        // increment, which leaves the count below 60.
        if (checkAttempts == CHECK_SCANNER_AVAILABLE_MAX_ATTEMPTS) {
            logger.error("Timed out while attempting to determine if scanner is available");
        }

        logger.debug("Scanner available = {}", scannerAvailable);

        return scannerAvailable;
    }

    private static boolean isWideFormatDevice() {
        try {
            ScanService scanService = ScanService.getService();
            // Any non-null supported type for OriginalOutputExit counts as wide format, while an
            // SDK error counts as not wide format.
            boolean isWideFormatDevice = scanService.getSupportedAttributeType(OriginalOutputExit.class) != null;
            logger.debug("Wide format device = {}", isWideFormatDevice);
            return isWideFormatDevice;
        } catch (ScanResponseException e) {
            logger.error("Failed to get supported attribute from scan service. Status code: {}. Errors: {}",
                    e.getStatusCode(), e.getErrors(), e);
        }
        return false;
    }

    private static boolean isScannerServiceAvailable(int attemptNumber) {
        boolean scannerServiceAvailable = false;

        try {
            ScanService scanService = ScanService.getService();
            // A non-null category list counts as the service being up; an exception is logged at
            // debug level and counts as unavailable.
            scannerServiceAvailable = scanService.getSupportedAttributeCategories() != null;
        } catch (ScanResponseException e) {
            logger.debug("Failed to check scan service. Status code: {}, Errors: {}.", e.getStatusCode(), e.getErrors());
        }

        logger.debug("Scan service available = {} (attempt {})", scannerServiceAvailable, attemptNumber + 1);

        return scannerServiceAvailable;
    }
}
