/*
 * A ConnectionException subtype that carries only a message and a cause.
 */
package com.brarorex.device.pmitc;

import com.brarorex.device.network.ConnectionException;

public class UnlinkedApplicationException extends ConnectionException {

    public UnlinkedApplicationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
