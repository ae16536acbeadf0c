/*
 * Page orientations a scanner can report, each sent to the server as its constant name.
 */
package com.brarorex.device.scan.capability;

public enum Orientation implements ScannerCapabilityServerFormat {

    PORTRAIT("PORTRAIT"),
    LANDSCAPE("LANDSCAPE");

    private final String value;

    Orientation(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
