package com.brarorex.device;

/**
 * The functions and capabilities that a platform supports.
 */
public interface PlatformFunctions {

    /**
     * Each flag reports one function the device offers.
     */
    boolean hasScanner();

    boolean hasCopier();

    boolean hasFax();

}
