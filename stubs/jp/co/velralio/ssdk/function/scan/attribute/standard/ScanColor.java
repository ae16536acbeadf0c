// Stand-in of the printer SDK: the colour mode of a scan.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum ScanColor implements ScanRequestAttribute {
    GRAYSCALE,
    COLOR_TEXT_PHOTO,
    MONOCHROME_TEXT_PHOTO,
    MONOCHROME_TEXT,
    AUTO_COLOR;

    @Override
    public Class<?> getCategory() {
        return ScanColor.class;
    }

    @Override
    public String getName() {
        return "scanColor";
    }

    @Override
    public Object getValue() {
        return name().toLowerCase();
    }
}
