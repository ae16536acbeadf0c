// Stand-in of the printer SDK: where the originals are read from.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum ScanDevice implements ScanRequestAttribute {
    AUTO,
    ADF;

    @Override
    public Class<?> getCategory() {
        return ScanDevice.class;
    }

    @Override
    public String getName() {
        return "scanDevice";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
