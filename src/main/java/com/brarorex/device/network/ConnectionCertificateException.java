/*
 * Connection failure raised when the server's certificate chain is rejected. It carries the chain
 * presented plus the host and port taken from the request URL, so the caller can inspect what was
 * refused. Its constructor is package-private.
 */
package com.brarorex.device.network;

import java.security.cert.X509Certificate;

public class ConnectionCertificateException extends ConnectionException {

	private final X509Certificate[] chain;
	private final String hostname;
	private final int port;

	ConnectionCertificateException(String msg, X509Certificate[] chain, String hostname, int port, Throwable nestedException) {
		super(msg, nestedException);
		this.chain = chain;
		this.hostname = hostname;
		this.port = port;
	}

	public X509Certificate[] getCertificates() {
		return chain;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}
