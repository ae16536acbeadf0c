// Stand-in of the printer SDK: the scan resolution.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum ScanResolution implements ScanRequestAttribute {
    DPI_100,
    DPI_150,
    DPI_200,
    DPI_300,
    DPI_400,
    DPI_600;

    @Override
    public Class<?> getCategory() {
        return ScanResolution.class;
    }

    @Override
    public String getName() {
        return "scanResolution";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
