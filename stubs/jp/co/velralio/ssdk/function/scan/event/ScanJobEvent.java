// Stand-in of the printer SDK: one life-cycle event of a scan job.
package jp.co.velralio.ssdk.function.scan.event;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttributeSet;

public class ScanJobEvent {
    private final ScanJobAttributeSet attributeSet;

    public ScanJobEvent(ScanJobAttributeSet attributeSet) {
        this.attributeSet = attributeSet;
    }

    public ScanJobAttributeSet getAttributeSet() {
        return attributeSet;
    }
}
