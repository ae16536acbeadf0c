// Stand-in of the printer SDK: the size of the originals, a paper size or automatic detection.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public final class OriginalSize implements ScanRequestAttribute {
    public static final OriginalSize AUTO = new OriginalSize("auto");
    public static final OriginalSize MIXED = new OriginalSize("mixed");

    private final String value;

    public OriginalSize(MediaSizeName mediaSizeName) {
        this(mediaSizeName.getValue());
    }

    private OriginalSize(String value) {
        this.value = value;
    }

    @Override
    public Class<?> getCategory() {
        return OriginalSize.class;
    }

    @Override
    public String getName() {
        return "originalSize";
    }

    @Override
    public String getValue() {
        return value;
    }
}
