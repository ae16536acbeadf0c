// Stand-in of the printer SDK: one- or two-sided originals.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum OriginalSide implements ScanRequestAttribute {
    ONE_SIDE,
    TOP_TO_TOP;

    @Override
    public Class<?> getCategory() {
        return OriginalSide.class;
    }

    @Override
    public String getName() {
        return "originalSide";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
