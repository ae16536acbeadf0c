package com.brarorex.device.network;

/**
 * Creates a connection to a HTTPS URL.
 */
public class HttpsConnectionClient extends ConnectionClient {

	public HttpsConnectionClient(String host, int port, NetworkConnectionState networkConnectionState) {
		super("https", host, port, networkConnectionState);
	}

}
