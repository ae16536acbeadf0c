package com.brarorex.device;

/**
 * Because this extends InitialisationException, handlers for the general case also catch it.
 */
public class PrinterNotSupportedException extends InitialisationException {
    /**
     * Exception thrown when a printer isn't supported on a platform.
     *
     * @param message details of the exception.
     */
    public PrinterNotSupportedException(String message) {
        super(message);
    }
}
