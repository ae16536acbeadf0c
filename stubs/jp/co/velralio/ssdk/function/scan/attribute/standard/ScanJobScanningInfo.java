// Stand-in of the printer SDK: how far the reading of the originals has come.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttribute;

public class ScanJobScanningInfo implements ScanJobAttribute {
    private final ScanJobState scanningState;
    private final int scannedCount;

    public ScanJobScanningInfo(ScanJobState scanningState, int scannedCount) {
        this.scanningState = scanningState;
        this.scannedCount = scannedCount;
    }

    public ScanJobState getScanningState() {
        return scanningState;
    }

    public int getScannedCount() {
        return scannedCount;
    }

    @Override
    public String toString() {
        return scanningState + ":" + scannedCount;
    }
}
