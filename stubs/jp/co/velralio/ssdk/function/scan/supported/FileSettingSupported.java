// Stand-in of the printer SDK: the file settings the scanner supports.
package jp.co.velralio.ssdk.function.scan.supported;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;

public class FileSettingSupported {
    private final List<FileSetting.FileFormat> fileFormatList;

    public FileSettingSupported(FileSetting.FileFormat... fileFormats) {
        fileFormatList = new ArrayList<>(Arrays.asList(fileFormats));
    }

    public List<FileSetting.FileFormat> getFileFormatList() {
        return fileFormatList;
    }
}
