// Stand-in of the printer SDK: a change of the scanner's state.
package jp.co.velralio.ssdk.function.scan.event;

import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttributeSet;

public class ScanServiceAttributeEvent {
    private final ScanServiceAttributeSet attributes;

    public ScanServiceAttributeEvent(ScanServiceAttributeSet attributes) {
        this.attributes = attributes;
    }

    public ScanServiceAttributeSet getAttributes() {
        return attributes;
    }
}
