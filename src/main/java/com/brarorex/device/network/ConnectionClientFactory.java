package com.brarorex.device.network;

/**
 * Creates a {@link ConnectionClient} for a given host and port.
 */
public interface ConnectionClientFactory {

	public ConnectionClient create(String host, int port);
}
