/*
 * Unchecked exception; its cause-taking constructor is package-private.
 */
package com.brarorex.device.pmitc;

public class PmitcException extends RuntimeException {
    public PmitcException() {
    }

    PmitcException(Throwable cause) {
        super(cause);
    }
}
