/*
 * Rewraps a ClientException as a ConnectionException, keeping its message and cause.
 */
package com.brarorex.device.network;

public class TransactionException extends ConnectionException {
    /**
     * The cause passed on is e's own cause, so e itself is not chained.
     */
    TransactionException(ClientException e) {
        super(e.getMessage(), e.getCause());
    }
}
