/*
 * Four flags read from the server that say which settings of a held job may be changed, plus one
 * combined check that HeldPrintJob exposes.
 */
package com.brarorex.device.release;

import java.io.Serializable;

/**
 * Indicates which print job settings are editable.
 */
public class PrintJobSettingsEditable implements Serializable {

    private boolean grayscale;
    private boolean duplex;
    private boolean copies;
    private boolean account;

    public boolean isGrayscaleEditable() {
        return grayscale;
    }

    public boolean isDuplexEditable() {
        return duplex;
    }

    public boolean isCopiesEditable() {
        return copies;
    }

    public boolean isAccountEditable() {
        return account;
    }

    /**
     * Example: only duplex editable gives true; all four false gives false, meaning none of these
     * settings may be changed on the job.
     */
    boolean isEditable() {
        return isGrayscaleEditable() || isDuplexEditable() || isCopiesEditable() || isAccountEditable();
    }

}
