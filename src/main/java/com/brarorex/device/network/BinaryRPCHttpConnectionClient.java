/*
 * Plain HTTP client: each execute opens a new connection to the inherited url and posts the call
 * through the shared post. Only the most recent connection is kept, and close disconnects that
 * one. The constructor is private, so instances come only from the factory returned by getFactory.
 */
package com.brarorex.device.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

public class BinaryRPCHttpConnectionClient extends BinaryRPCConnectionClient {
    private HttpURLConnection connection;

    private BinaryRPCHttpConnectionClient(String host, int port) throws IOException {
        super("http", host, port);
    }

    @Override
    public Object execute(String method, Vector args) throws IOException, ServerConnection.ConnectionException {
        // The field is overwritten on each call, so close acts only on the latest connection.
        connection = (HttpURLConnection) url.openConnection();
        return post(connection, method, args);
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static ServerConnection.ConnectionClientFactory getFactory() {
        return new BinaryRPCHttpConnectionClientFactory();
    }

    private static class BinaryRPCHttpConnectionClientFactory implements ServerConnection.ConnectionClientFactory {
        @Override
        public ConnectionClient create(String host, int port) throws IOException {
            return new BinaryRPCHttpConnectionClient(host, port);
        }
    }
}
