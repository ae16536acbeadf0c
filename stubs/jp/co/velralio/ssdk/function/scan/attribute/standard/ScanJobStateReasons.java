// Stand-in of the printer SDK: the reasons of a scan job's state.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttribute;

public class ScanJobStateReasons implements ScanJobAttribute {
    private final Collection<ScanJobStateReason> reasons;

    public ScanJobStateReasons(ScanJobStateReason... reasons) {
        this.reasons = new ArrayList<>(Arrays.asList(reasons));
    }

    public Collection<ScanJobStateReason> getReasons() {
        return reasons;
    }

    @Override
    public String toString() {
        return reasons.toString();
    }
}
