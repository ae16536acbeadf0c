/*
 * Color modes a scanner can report, each sent to the server as a string equal to its constant
 * name.
 */
package com.brarorex.device.scan.capability;

public enum ColorMode implements ScannerCapabilityServerFormat {

    COLOR("COLOR"),
    GRAYSCALE("GRAYSCALE"),
    BLACK_AND_WHITE("BLACK_AND_WHITE"),
    AUTO("AUTO");

    private final String value;

    ColorMode(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
