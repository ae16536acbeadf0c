package com.brarorex.ricoh.ssdk.scan;

import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OccuredErrorLevel;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerState;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerStateReason;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerStateReasons;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerStatusDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read scanner error and job state from scan service attributes.
 */
public class ScannerStatus {

    private static final Logger logger = LoggerFactory.getLogger(ScannerStatus.class);

    private ScannerStatus() {
    }

    /**
     * Checks if scanner is in error state
     * @param scanServiceAttributeSet scan service attribute set to get error from
     * @return true if scanner is in error; false otherwise
     */
    static boolean isInError(ScanServiceAttributeSet scanServiceAttributeSet) {
        OccuredErrorLevel errorLevel = (OccuredErrorLevel) scanServiceAttributeSet.get(OccuredErrorLevel.class);
        // Only ERROR and FATAL_ERROR count as an error. A missing level or any other level means
        // no error.
        return OccuredErrorLevel.ERROR.equals(errorLevel) || OccuredErrorLevel.FATAL_ERROR.equals(errorLevel);
    }

    /**
     * Checks if a scan job is currently in progress
     * @return true if a scan is in progress; false otherwise
     */
    public static boolean isJobInProgress() {
        return isJobInProgress(ScanService.getService().getAttributes());
    }

    /**
     * Checks if a scan job is currently in progress
     * @param scanServiceAttributeSet scan service attribute set to retrieve status
     * @return true if a scan is in progress; false otherwise
     */
    static boolean isJobInProgress(ScanServiceAttributeSet scanServiceAttributeSet) {
        ScannerState scannerState = (ScannerState) scanServiceAttributeSet.get(ScannerState.class);
        ScannerStateReasons scannerStateReasons = (ScannerStateReasons) scanServiceAttributeSet.get(ScannerStateReasons.class);
        ScannerStatusDetails statusDetails = (ScannerStatusDetails) scanServiceAttributeSet.get(ScannerStatusDetails.class);

        logger.debug("Scanner state: {}, stateReasons: {}, statusDetails {}", scannerState, scannerStateReasons, statusDetails);

        // PROCESSING and STOPPED always count as a job in progress. MAINTENANCE counts only under
        // the extra checks below, and any other state or a null state does not count.
        boolean inProgress = ScannerState.PROCESSING.equals(scannerState);
        if (!inProgress) {
            inProgress = ScannerState.STOPPED.equals(scannerState);
        }
        if (!inProgress) {
            inProgress = isJobInError(scannerState, scannerStateReasons, statusDetails);
        }

        return inProgress;
    }

    private static boolean isJobInError(ScannerState scannerState, ScannerStateReasons scannerStateReasons, ScannerStatusDetails statusDetails) {

        //Some scans go into an error state where the job status is maintenance.  In certain cases,
        //this means the job has become paused.  In other cases, the scan job can still be running.
        boolean inProgress = false;
        if (ScannerState.MAINTENANCE.equals(scannerState)) {
            // In MAINTENANCE, a job counts as in progress if any reason is PAUSED or the status
            // details still report scanning.
            inProgress = isJobPaused(scannerStateReasons) || isJobRunning(statusDetails);
        }
        return inProgress;
    }

    private static boolean isJobRunning(ScannerStatusDetails statusDetails) {
        // Null status details mean the job is not running.
        return statusDetails != null && statusDetails.contains("msg_scn_scanning");
    }

    private static boolean isJobPaused(ScannerStateReasons scannerStateReasons) {
        boolean isPaused = false;
        // Null reasons, or an empty reason set, mean the job is not paused.
        if (scannerStateReasons != null) {
            for (ScannerStateReason scannerStateReason: scannerStateReasons.getReasons()) {
                if (ScannerStateReason.PAUSED.equals(scannerStateReason)) {
                    isPaused = true;
                    break;
                }
            }
        }
        return isPaused;
    }
}
