// Stand-in of the printer SDK: what the scanner does with the scanned pages.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum JobMode implements ScanRequestAttribute {
    SCAN_AND_STORE_TEMPORARY;

    @Override
    public Class<?> getCategory() {
        return JobMode.class;
    }

    @Override
    public String getName() {
        return "jobMode";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
