package com.brarorex.device.network;

/**
 * Creates a connection to a HTTP URL.
 */
public class HttpConnectionClient extends ConnectionClient {

	public HttpConnectionClient(String host, int port, NetworkConnectionState networkConnectionState) {
		super("http", host, port, networkConnectionState);
	}
}
