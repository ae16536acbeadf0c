// Stand-in of the printer SDK: a fixed scan density (-1 leaves it to the device).
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public final class ManualDensity implements ScanRequestAttribute {
    private final int value;

    public ManualDensity(int value) {
        this.value = value;
    }

    @Override
    public Class<?> getCategory() {
        return ManualDensity.class;
    }

    @Override
    public String getName() {
        return "manualDensity";
    }

    @Override
    public Object getValue() {
        return value;
    }
}
