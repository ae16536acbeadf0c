/*
 * Message-only ConnectionException subtype, so its network-error flag is always false.
 */
package com.brarorex.device.network;

public class InvalidServerSessionException extends ConnectionException {

	public InvalidServerSessionException(String msg) {
		super(msg);
	}
}
