// Stand-in of the printer SDK: the scanner's status messages.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttribute;

public class ScannerStatusDetails implements ScanServiceAttribute {
    private final Set<String> details;

    public ScannerStatusDetails(String... details) {
        this.details = new LinkedHashSet<>(Arrays.asList(details));
    }

    public boolean contains(String detail) {
        return details.contains(detail);
    }

    @Override
    public String toString() {
        return details.toString();
    }
}
