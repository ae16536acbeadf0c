// Stand-in of the printer SDK: how bad the scanner's current error is.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttribute;

public enum OccuredErrorLevel implements ScanServiceAttribute {
    NO_ERROR,
    ERROR,
    FATAL_ERROR
}
