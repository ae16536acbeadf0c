// Stand-in of the printer SDK: where the files of a scan job are, on the device's HDD or at a URI.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import java.util.List;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttribute;

public class ScanJobFilingInfo implements ScanJobAttribute {
    private final int filedPageCount;
    private final String fileUri;
    private final String filePath;
    private final List<String> fileName;
    private final List<String> rotate;

    public ScanJobFilingInfo(int filedPageCount, String fileUri, String filePath, List<String> fileName, List<String> rotate) {
        this.filedPageCount = filedPageCount;
        this.fileUri = fileUri;
        this.filePath = filePath;
        this.fileName = fileName;
        this.rotate = rotate;
    }

    public int getFiledPageCount() {
        return filedPageCount;
    }

    public String getFileUri() {
        return fileUri;
    }

    public String getFilePath() {
        return filePath;
    }

    public List<String> getFileName() {
        return fileName;
    }

    public List<String> getRotate() {
        return rotate;
    }
}
