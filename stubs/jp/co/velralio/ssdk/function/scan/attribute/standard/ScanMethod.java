// Stand-in of the printer SDK: how the originals are fed.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum ScanMethod implements ScanRequestAttribute {
    BATCH;

    @Override
    public Class<?> getCategory() {
        return ScanMethod.class;
    }

    @Override
    public String getName() {
        return "scanMethod";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
