package com.brarorex.device.scan.capability;

/**
 * Scan file formats, sent to the server by name.
 */
public enum FileType implements ScannerCapabilityServerFormat {

    PDF("PDF"),
    JPEG("JPEG"),
    TIFF("TIFF");

    private final String value;

    FileType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
