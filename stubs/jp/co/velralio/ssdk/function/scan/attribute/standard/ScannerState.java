// Stand-in of the printer SDK: the state of the scanner.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttribute;

public enum ScannerState implements ScanServiceAttribute {
    IDLE,
    PROCESSING,
    STOPPED,
    MAINTENANCE
}
