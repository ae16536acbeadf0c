/*
 * Base HTTP client that opens one connection per request and disconnects it afterwards in a
 * finally block. dispatchRequest calls openConnection, which builds the URL, blocks until
 * NetworkConnectionState reports connectivity, and applies timeouts through configureConnection.
 * The protected dispatchRequest hook then sends the request, onResponse runs, and the reply is
 * logged with email addresses redacted. Subclasses change behaviour by overriding these hooks and
 * the timeout getters.
 */
package com.brarorex.device.network;

import com.brarorex.device.network.request.Request;
import com.brarorex.util.Redact;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionClient {

	public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15 * 1000;
	private static final int DEFAULT_READ_TIMEOUT_MILLIS = 15 * 1000;
	protected static final Logger logger = LoggerFactory.getLogger(ConnectionClient.class);


    static {
        // disable persistent HTTP connections
        System.setProperty("http.keepAlive", "false");
    }

	private final String protocol;
	protected final String host;
	protected final int port;
	private final NetworkConnectionState networkConnectionState;

	ConnectionClient(String protocol, String host, int port, NetworkConnectionState networkConnectionState) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.networkConnectionState = networkConnectionState;
	}

	public synchronized void close() {
	}

	/**
	 * Any IOException, including the one thrown when the network wait times out, is wrapped as a
	 * ConnectionException flagged as a network error. Runtime exceptions pass through unchanged.
	 * The cast to Reply is unchecked, so a wrong expected type only fails where the caller uses
	 * the result.
	 */
	public <Reply> Reply dispatchRequest(Request request) {
		long start = System.currentTimeMillis();
		String path = request.getPath();

		HttpURLConnection connection = null;
		try {
			connection = openConnection(path);
			Object response = dispatchRequest(request, connection);
			onResponse(connection);
			long end = System.currentTimeMillis();
			logger.debug("Response: {}", request.isResponseLoggable() ? Redact.redactEmail(response.toString()) : "**masked**");
			logger.debug("Completed call to {} in {} ms.", Redact.redactEmail(path), (end - start));
			return (Reply) response;
		} catch (IOException e) {
			throw new ConnectionException(e);
		} finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


	/**
	 * Dispatches the request to the connection.
	 * Can be overridden by subclasses to handle certain circumstances.
	 */
	protected Object dispatchRequest(Request request, HttpURLConnection connection) throws IOException {
		return request.dispatch(connection);
	}

	public HttpURLConnection openConnection(String path) throws IOException {
		URL url;
		// An absolute https URL is used as given, ignoring host and port. Any other path is
		// resolved against this client's protocol and host, and a port of 0 or less leaves the
		// protocol's default port.
		if (path.startsWith("https://")) {
			url = new URL(path);
            logger.debug("Opening connection to {}", Redact.redactEmail(path));
		} else {
			url = (port > 0) ? new URL(protocol, host, port, path) : new URL(protocol, host, path);
            logger.debug("Opening connection to {} on host {}:{}", Redact.redactEmail(path), host, port);
		}
		// The wait happens before any connection object exists, so a timeout here surfaces as an
		// IOException with nothing to disconnect.
		waitUntilNetworkAvailableOrTimeout();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		configureConnection(connection);
		return connection;
	}

	protected void onResponse(HttpURLConnection connection) throws IOException {
		// Do nothing
	}

	protected void configureConnection(HttpURLConnection connection) {
		addTimeoutToConnection(connection);
	}

	protected int getConnectTimeoutMillis() {
		return DEFAULT_CONNECT_TIMEOUT_MILLIS;
	}

	protected int getReadTimeoutMillis() {
		return DEFAULT_READ_TIMEOUT_MILLIS;
	}

	public boolean requiresSensitiveDataToBeEncrypted() {
		return true;
	}

	private void addTimeoutToConnection(HttpURLConnection connection) {
		connection.setConnectTimeout(getConnectTimeoutMillis());
		connection.setReadTimeout(getReadTimeoutMillis());
	}

	/**
	 * Polls every 200 ms until connected, and gives up with an IOException once more than the
	 * connect timeout has passed (15 s by default, roughly 75 polls). An interrupt restores the
	 * thread's interrupt flag and stops the wait, after which the connection is attempted anyway.
	 */
	protected void waitUntilNetworkAvailableOrTimeout() throws IOException {
		long start = System.currentTimeMillis();
		boolean notifiedOfWaiting = false;

		while (!isNetworkConnected()) {
			if (!notifiedOfWaiting) {
				logger.debug("Waiting for network to be available before opening connection");
				notifiedOfWaiting = true;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			// Checked after each sleep, so the wait can exceed the timeout by up to one 200 ms
			// step.
			checkNetworkCheckTimeout(start);
		}

		if (notifiedOfWaiting) {
			logger.debug("Network now available, proceeding to open the connection");
		}
	}

	private void checkNetworkCheckTimeout(long start) throws IOException {
		long now = System.currentTimeMillis();
		if (now - start > getConnectTimeoutMillis()) {
			logger.debug("Timed out waiting for network to be available");
			throw new IOException("Network not available");
		}
	}

	protected boolean isNetworkConnected() throws IOException {
		return networkConnectionState.isConnected();
	}

}
