/*
 * Signals a connection failure as a ConnectionException subtype carrying only a message.
 */
package com.brarorex.device.network;

public class ServerSupportException extends ConnectionException {
    public ServerSupportException(String message) {
        super(message);
    }
}
