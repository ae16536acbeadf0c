/*
 * Holds the paper size and orientation to use when a scan continues, where a null value means the
 * scan action's own selection applies.
 */
package com.brarorex.device.scan;

import javax.annotation.Nullable;

public class ContinueScanSettings {

    @Nullable private String paperSize;

    @Nullable private String orientation;

    private ScanAction scanAction;

    public ContinueScanSettings(@Nullable String paperSize, @Nullable String orientation, ScanAction scanAction) {
        this.paperSize = paperSize;
        this.orientation = orientation;
        this.scanAction = scanAction;
    }

    /**
     * The fallback is read at call time, so a later change to the action's selected position
     * changes the result; scanAction must be non-null whenever an override is null.
     */
    public String getPaperSize() {
        return paperSize == null ?
            scanAction.getSelectedSettingValue(ScanActionSetting.PAPER_SIZE) :
            paperSize;
    }

    public String getOrientation() {
        return orientation == null ?
            scanAction.getSelectedSettingValue(ScanActionSetting.ORIENTATION) :
            orientation;
    }

    public ScanAction getScanAction() {
        return scanAction;
    }

}
