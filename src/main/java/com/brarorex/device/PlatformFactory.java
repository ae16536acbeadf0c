package com.brarorex.device;

/**
 * Factory for creating Platform instances.
 */
public interface PlatformFactory {
    /**
     * Failures surface as InitialisationException, which PrinterNotSupportedException extends.
     */
    Platform create() throws InitialisationException;
}
