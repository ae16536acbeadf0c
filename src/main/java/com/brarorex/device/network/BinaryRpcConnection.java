/*
 * Sends a single binary RPC call as an HTTP POST and returns the decoded reply. post serializes
 * the method and arguments into the request body, requires status 200, and deserializes the reply.
 * An RPC fault whose message starts with the invalid-session text (case ignored) becomes
 * InvalidServerSessionException, and any other fault becomes ConnectionException. post always
 * disconnects when it ends. The last connection is also kept in a field so that close can
 * disconnect it.
 */
package com.brarorex.device.network;

import biz.papercut.binrpc.common.Deserializer;
import biz.papercut.binrpc.common.RPCFault;
import biz.papercut.binrpc.common.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

class BinaryRpcConnection {

    private static final String INVALID_SESSION_MESSAGE = "Invalid server session";

    private HttpURLConnection connection;

    Object post(HttpURLConnection connection, String method, Vector args)
            throws IOException, ConnectionException {
        this.connection = connection;
        try {
            connection.addRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            Serializer serializer = new Serializer(os);
            try {
                serializer.call(method, args);
                serializer.flush();
            } finally {
                // The body must be complete and its stream closed before getResponseCode sends the
                // request and waits for the reply.
                os.close();
            }
            int responseCode = connection.getResponseCode();
            // Only exactly 200 is accepted. Other 2xx codes also fail with the code and the
            // server's message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(responseCode + " (" + connection.getResponseMessage() + ")");
            }
            InputStream is = connection.getInputStream();
            Deserializer deserializer = new Deserializer(is);
            try {
                return deserializer.readReply();
            } catch (RPCFault fault) {
                if (StringUtils.startsWithIgnoreCase(fault.getMessage(), INVALID_SESSION_MESSAGE)) {
                    throw new InvalidServerSessionException(fault.getMessage());
                }
                throw new ConnectionException(fault.getMessage());
            } finally {
                is.close();
            }
        } finally {
            // Runs after the input stream is closed, on success, fault or I/O error alike.
            connection.disconnect();
        }
    }

    void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
