/*
 * Wraps another client factory so every client it creates waits for network connectivity before
 * each call. execute polls NetworkConnectivity, sleeping between checks up to a limit, and then
 * forwards the call to the wrapped client whether or not the network came up. close is passed
 * straight through.
 */
package com.brarorex.device.network;

import com.brarorex.device.util.SimpleLoggerFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import org.slf4j.Logger;

public class ProxyConnectionClientFactory implements ServerConnection.ConnectionClientFactory {
    /**
     * The loop uses <=, so it sleeps up to 31 times; with 200 ms each that is a wait of about 6.2
     * seconds before the call goes ahead anyway.
     */
    private static final int MAX_RETRIES = 30;
    private static final long WAIT_TIME_MS = 200;

    private static final Logger logger = SimpleLoggerFactory.getLogger(ProxyConnectionClientFactory.class);

    private final ServerConnection.ConnectionClientFactory connectionClientFactory;
    private final NetworkConnectivity networkConnectivity;

    private ProxyConnectionClientFactory(ServerConnection.ConnectionClientFactory connectionClientFactory, NetworkConnectivity networkConnectivity) {
        this.connectionClientFactory = connectionClientFactory;
        this.networkConnectivity = networkConnectivity;
    }

    public static ServerConnection.ConnectionClientFactory getFactory(ServerConnection.ConnectionClientFactory connectionClientFactory,
                                                                      NetworkConnectivity networkConnectivity) {
        return new ProxyConnectionClientFactory(connectionClientFactory, networkConnectivity);
    }

    @Override
    public ConnectionClient create(String host, int port) throws IOException {
        // The wrapped client is created at once, so its IOException reaches the caller before any
        // waiting.
        return new ConnectionClientProxy(connectionClientFactory.create(host, port));
    }

    private class ConnectionClientProxy extends ConnectionClient {
        private final ConnectionClient connectionClient;

        public ConnectionClientProxy(ConnectionClient connectionClient) {
            this.connectionClient = connectionClient;
        }

        @Override
        public Object execute(String method, Vector args) throws IOException, ServerConnection.ConnectionException {
            int numberOfAttempts = 0;

            // Connectivity is checked again before each sleep, so the call proceeds as soon as the
            // network reports connected.
            while (!networkConnectivity.isConnected() && numberOfAttempts <= MAX_RETRIES) {
                if (numberOfAttempts == 0) {
                    logger.debug("Delaying invocation of connectionClient");
                }

                try {
                    // On interruption the thread's interrupt flag is restored and the call is abandoned.
                    Thread.sleep(WAIT_TIME_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for network connectivity");
                }

                numberOfAttempts++;
            }

            if (numberOfAttempts > 0) {
                logger.debug("Invoking connectionClient after delay");
            }

            // Reached even if still disconnected after the last retry; any failure from the
            // wrapped client reaches the caller unchanged.
            return connectionClient.execute(method, args);
        }

        @Override
        public void close() {
            connectionClient.close();
        }
    }

    /**
     * Supplied by the caller; queried once before each sleep and once more after the last.
     */
    public interface NetworkConnectivity {
        boolean isConnected();
    }
}
