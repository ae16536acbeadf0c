// Stand-in of the printer SDK: why the scanner is in its state.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

public enum ScannerStateReason {
    PAUSED
}
