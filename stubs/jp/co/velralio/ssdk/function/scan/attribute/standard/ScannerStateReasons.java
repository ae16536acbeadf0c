// Stand-in of the printer SDK: the reasons of the scanner's state.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttribute;

public class ScannerStateReasons implements ScanServiceAttribute {
    private final Collection<ScannerStateReason> reasons;

    public ScannerStateReasons(ScannerStateReason... reasons) {
        this.reasons = new ArrayList<>(Arrays.asList(reasons));
    }

    public Collection<ScannerStateReason> getReasons() {
        return reasons;
    }

    @Override
    public String toString() {
        return reasons.toString();
    }
}
