// Stand-in of the printer SDK: the state of a scan job.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttribute;

public enum ScanJobState implements ScanJobAttribute {
    PROCESSING,
    PROCESSING_STOPPED,
    PENDING,
    COMPLETED,
    CANCELED,
    ABORTED
}
