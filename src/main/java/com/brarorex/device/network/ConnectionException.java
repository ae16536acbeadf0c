/*
 * Unchecked connection failure that records whether it came from a network-level error. The
 * IOException constructor sets the flag and prefixes the message with the I/O error text. The
 * message-only and message-plus-cause constructors leave the flag false.
 */
package com.brarorex.device.network;

import java.io.IOException;

public class ConnectionException extends ClientException {
	private static final long serialVersionUID = 1L;

	private final boolean networkError;

	public ConnectionException(String message) {
		this(message, null);
	}

	public ConnectionException(String msg, Throwable throwable) {
		this(msg, false, throwable);
	}

	public ConnectionException(String msg, boolean networkError, Throwable throwable) {
		super(msg, throwable);
		this.networkError = networkError;
	}

	public ConnectionException(IOException e) {
		this("Error communicating with server: " + e.getMessage(), true, e);
	}

	public final synchronized boolean isNetworkError() {
		return networkError;
	}
}
