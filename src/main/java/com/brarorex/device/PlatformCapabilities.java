/*
 * Declares which device functions exist and exports them in server format.
 */
package com.brarorex.device;

import java.util.Hashtable;

public interface PlatformCapabilities {
    Hashtable<String, Object> toServerFormat();
    boolean hasFax();
    boolean hasScanner();
    boolean hasCopier();
}
