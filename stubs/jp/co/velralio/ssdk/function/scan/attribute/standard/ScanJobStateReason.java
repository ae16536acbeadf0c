// Stand-in of the printer SDK: why a scan job stopped or ended.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

public enum ScanJobStateReason {
    WAIT_FOR_NEXT_ORIGINAL_AND_CONTINUE,
    SCANNER_JAM,
    MEMORY_OVER,
    CANNOT_DETECT_ORIGINAL_SIZE,
    EXCEEDED_MAX_PAGE_COUNT
}
