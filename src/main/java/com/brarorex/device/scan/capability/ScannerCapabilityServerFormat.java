package com.brarorex.device.scan.capability;

/**
 * This lets IntegratedScanCapabilitiesBuilder convert any capability list through a single method.
 */
public interface ScannerCapabilityServerFormat {
    /**
     * The representation used when sending the capability to the server.
     */
    String getValue();
}
