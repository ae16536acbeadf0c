/*
 * Unchecked base for the client's errors. It keeps the nested cause in its own field and returns
 * it from getCause, instead of passing it to the superclass.
 */
package com.brarorex.device.network;

public class ClientException extends RuntimeException {
	private final Throwable cause;

	public ClientException(String msg) {
		this(msg, null);
	}

	ClientException(String msg, Throwable nestedException) {
		super(msg);
		this.cause = nestedException;
	}

	@Override
	public final synchronized Throwable getCause() {
		return cause;
	}
}
