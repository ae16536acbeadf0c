package com.brarorex.device.scan.capability;

import com.brarorex.device.scan.ScanActionSetting;

/**
 * Scan resolutions. The server values are the dpi numbers used by ScanActionSetting.
 */
public enum Dpi implements ScannerCapabilityServerFormat {

    DPI_200(ScanActionSetting.DPI_200),
    DPI_300(ScanActionSetting.DPI_300),
    DPI_400(ScanActionSetting.DPI_400),
    DPI_600(ScanActionSetting.DPI_600);

    private final String value;

    Dpi(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
