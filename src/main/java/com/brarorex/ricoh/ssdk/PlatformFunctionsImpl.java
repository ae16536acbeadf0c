/*
 * Reports device capabilities: a copier is reported exactly when a scanner is, scanner presence is
 * fixed at construction, and fax support is probed on demand.
 */
package com.brarorex.ricoh.ssdk;

import com.brarorex.device.PlatformFunctions;
import com.brarorex.ricoh.ssdk.fax.FaxCapability;

public class PlatformFunctionsImpl implements PlatformFunctions {

    private final boolean hasScanner;
    private boolean hasFax;

    public PlatformFunctionsImpl(boolean hasScanner) {
        this.hasScanner = hasScanner;
    }

    @Override
    public boolean hasCopier() {
        return hasScanner();
    }

    @Override
    public boolean hasScanner() {
        return hasScanner;
    }

    @Override
    public boolean hasFax() {
        // Only a true result is cached; while it is false, every call runs a new FaxCapability
        // check.
        if (!hasFax) {
            FaxCapability faxCapability = new FaxCapability();
            hasFax = faxCapability.check();
        }
        return hasFax;
    }
}
