/*
 * Duplex modes, sent to the server as DISABLED for single-sided and ENABLED for double-sided
 * rather than by name.
 */
package com.brarorex.device.scan.capability;

public enum DuplexMode implements ScannerCapabilityServerFormat {

    SIMPLEX("DISABLED"),
    DUPLEX("ENABLED");

    private final String value;

    DuplexMode(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
