package com.brarorex.device;

/**
 * Exception thrown whenever an error occurs during Device initialisation.
 */
public class InitialisationException extends Exception {

    /**
     * This is a checked exception, so callers of PlatformFactory.create must handle it.
     */
    public InitialisationException(String message) {
        super(message);
    }

}
