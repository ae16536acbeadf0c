// Stand-in of the printer SDK: automatic density on or off.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum AutoDensity implements ScanRequestAttribute {
    OFF;

    @Override
    public Class<?> getCategory() {
        return AutoDensity.class;
    }

    @Override
    public String getName() {
        return "autoDensity";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
