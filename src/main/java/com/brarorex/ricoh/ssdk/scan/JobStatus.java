/*
 * Static helpers that read a scan job's attribute set and answer questions about its progress and
 * state. The page count and the two scanning-state checks read the ScanJobScanningInfo attribute.
 * The reason checks look for one ScanJobStateReason in the ScanJobStateReasons attribute, and
 * isProcessingStopped compares the job-level ScanJobState. An absent reasons attribute counts as
 * the reason not being present.
 */
package com.brarorex.ricoh.ssdk.scan;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobScanningInfo;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobState;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReasons;

class JobStatus {

    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private JobStatus() {
    }

    static int getPageCount(final ScanJobAttributeSet scanJobAttributeSet) {
        final ScanJobScanningInfo scanJobStateScanningInfo = (ScanJobScanningInfo) scanJobAttributeSet.get(ScanJobScanningInfo.class);
        if (scanJobStateScanningInfo != null) {
            // Pages scanned so far as reported by the job; 0 when the set holds no scanning info.
            return scanJobStateScanningInfo.getScannedCount();
        } else {
            return 0;
        }
    }

    static boolean isWaitingToScanMore(ScanJobAttributeSet scanJobAttributeSet) {
        // True when the job has paused and is waiting for the next original before it continues.
        return containsStateReason(scanJobAttributeSet, ScanJobStateReason.WAIT_FOR_NEXT_ORIGINAL_AND_CONTINUE);
    }

    static boolean isPaperJam(ScanJobAttributeSet scanJobAttributeSet) {
        return containsStateReason(scanJobAttributeSet, ScanJobStateReason.SCANNER_JAM);
    }

    static boolean isMemoryOver(ScanJobAttributeSet scanJobAttributeSet) {
        return containsStateReason(scanJobAttributeSet, ScanJobStateReason.MEMORY_OVER);
    }

    static boolean isCannotDetectOriginalSize(ScanJobAttributeSet scanJobAttributeSet) {
        return containsStateReason(scanJobAttributeSet, ScanJobStateReason.CANNOT_DETECT_ORIGINAL_SIZE);
    }

    static ScanJobStateReason getFirstStateReason(ScanJobAttributeSet scanJobAttributeSet) {
        ScanJobStateReason scanJobStateReason = null;
        final ScanJobStateReasons scanJobStateReasons = (ScanJobStateReasons) scanJobAttributeSet.get(ScanJobStateReasons.class);
        if (scanJobStateReasons != null && !scanJobStateReasons.getReasons().isEmpty()) {
            // The reasons collection is copied to an array and its first element taken, so which
            // reason counts as first depends on that collection's iteration order; the result is
            // null when the attribute is absent or empty.
            scanJobStateReason = (ScanJobStateReason) scanJobStateReasons.getReasons().toArray()[0];
        }
        return scanJobStateReason;
    }

    private static boolean containsStateReason(ScanJobAttributeSet scanJobAttributeSet, ScanJobStateReason stateReason) {
        final ScanJobStateReasons scanJobStateReasons = (ScanJobStateReasons) scanJobAttributeSet.get(ScanJobStateReasons.class);
        // A missing reasons attribute yields false instead of throwing.
        return scanJobStateReasons != null && scanJobStateReasons.getReasons().contains(stateReason);
    }

    static boolean isScanningCompleted(ScanJobAttributeSet scanJobAttributeSet) {
        final ScanJobScanningInfo scanJobScanningInfo = (ScanJobScanningInfo) scanJobAttributeSet.get(ScanJobScanningInfo.class);
        // Unlike getPageCount, this check and the next one expect the scanning info attribute to
        // be present in the set.
        return ScanJobState.COMPLETED.equals(scanJobScanningInfo.getScanningState());
    }

    static boolean isScanningInProgress(ScanJobAttributeSet scanJobAttributeSet) {
        final ScanJobScanningInfo scanJobScanningInfo = (ScanJobScanningInfo) scanJobAttributeSet.get(ScanJobScanningInfo.class);
        return ScanJobState.PROCESSING.equals(scanJobScanningInfo.getScanningState());
    }

    static boolean isMaxPagesExceeded(ScanJobAttributeSet scanJobAttributeSet) {
        return containsStateReason(scanJobAttributeSet, ScanJobStateReason.EXCEEDED_MAX_PAGE_COUNT);
    }

    public static boolean isProcessingStopped(ScanJobAttributeSet scanJobAttributeSet) {
        // Reads the job's overall state attribute, not the scanning state inside
        // ScanJobScanningInfo that the two checks above use.
        final ScanJobAttribute scanJobState = scanJobAttributeSet.get(ScanJobState.class);
        return ScanJobState.PROCESSING_STOPPED.equals(scanJobState);
    }
}
