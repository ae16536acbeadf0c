/*
 * Reports device capabilities: scanner presence is fixed at construction, fax presence is probed
 * through FaxCapability, and copier presence follows the scanner flag. The server format is built
 * from the integrated scan capabilities, which may be null.
 */
package com.brarorex.ricoh.ssdk;

import com.brarorex.device.PlatformCapabilities;
import com.brarorex.device.scan.capability.IntegratedScanCapabilities;
import com.brarorex.device.scan.capability.IntegratedScanCapabilitiesBuilder;
import com.brarorex.ricoh.ssdk.fax.FaxCapability;

import java.util.Hashtable;

import javax.annotation.Nullable;

public class PlatformCapabilitiesImpl implements PlatformCapabilities {
    private final boolean hasScanner;
    /**
     * Not final because hasFax probes again while it is false; once a probe returns true the value
     * stays true and no further probes run.
     */
    private boolean hasFax;
    @Nullable
    private final IntegratedScanCapabilities integratedScanCapabilities;

    public PlatformCapabilitiesImpl(boolean hasScanner, @Nullable IntegratedScanCapabilities integratedScanCapabilities) {
        this.hasScanner = hasScanner;
        hasFax = (new FaxCapability()).check();
        this.integratedScanCapabilities = integratedScanCapabilities;
    }

    @Override
    public Hashtable<String, Object> toServerFormat() {
        // integratedScanCapabilities may be null here and is handed to the builder unchanged.
        return IntegratedScanCapabilitiesBuilder.build(integratedScanCapabilities);
    }

    @Override
    public boolean hasFax() {
        if (!this.hasFax) {
            this.hasFax = (new FaxCapability()).check();
        }
        return this.hasFax;
    }

    @Override
    public boolean hasScanner() {
        return this.hasScanner;
    }

    @Override
    public boolean hasCopier() {
        // Copier availability is reported from the scanner flag, so the two always agree.
        return this.hasScanner;
    }
}
