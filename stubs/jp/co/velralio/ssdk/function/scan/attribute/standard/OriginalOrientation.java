// Stand-in of the printer SDK: the orientation of the originals.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum OriginalOrientation implements ScanRequestAttribute {
    READABLE,
    UNREADABLE;

    @Override
    public Class<?> getCategory() {
        return OriginalOrientation.class;
    }

    @Override
    public String getName() {
        return "originalOrientation";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
