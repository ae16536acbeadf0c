// Stand-in of the printer SDK: where the scanner stores the scanned files on the device's HDD.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public class StoreTemporarySetting implements ScanRequestAttribute {
    private String temporaryFilePath;

    public void setTemporaryFilePath(String temporaryFilePath) {
        this.temporaryFilePath = temporaryFilePath;
    }

    @Override
    public Class<?> getCategory() {
        return StoreTemporarySetting.class;
    }

    @Override
    public String getName() {
        return "storeTemporarySetting";
    }

    @Override
    public Object getValue() {
        return temporaryFilePath;
    }
}
