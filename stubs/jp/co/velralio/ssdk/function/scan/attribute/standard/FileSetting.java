// Stand-in of the printer SDK: the file format and compression of a scan.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public class FileSetting implements ScanRequestAttribute {
    public enum FileFormat {
        PDF,
        TIFF_JPEG
    }

    public enum CompressionLevel {
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5
    }

    public enum CompressionMethod {
        MMR,
        JPEG,
        JPEG2000
    }

    private FileFormat fileFormat;
    private boolean multiPageFormat;
    private CompressionLevel compressionLevel;
    private CompressionMethod compressionMethod;

    public void setFileFormat(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setMultiPageFormat(boolean multiPageFormat) {
        this.multiPageFormat = multiPageFormat;
    }

    public void setCompressionLevel(CompressionLevel compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setCompressionMethod(CompressionMethod compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    @Override
    public Class<?> getCategory() {
        return FileSetting.class;
    }

    @Override
    public String getName() {
        return "fileSetting";
    }

    @Override
    public Object getValue() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("fileFormat", fileFormat);
        value.put("multiPageFormat", multiPageFormat);
        value.put("compressionLevel", compressionLevel);
        value.put("compressionMethod", compressionMethod);
        return value;
    }
}
