/*
 * Sends one binary RPC call per request as an HTTP POST to a fixed endpoint on the server.
 * Subclasses open a connection from url and pass it to post, which writes the serialized call,
 * checks the HTTP status, then reads and returns the reply. RPC faults are turned into an
 * invalid-session exception or a general connection exception.
 */
package com.brarorex.device.network;

import biz.papercut.binrpc.common.Deserializer;
import biz.papercut.binrpc.common.RPCFault;
import biz.papercut.binrpc.common.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

abstract class BinaryRPCConnectionClient extends ConnectionClient {
    protected static final String BINRPC_ENDPOINT = "/rpc/extdevice/binrpc";
    /**
     * Fault messages starting with this text, in any letter case, count as an expired session.
     */
    private static final String INVALID_SESSION_MESSAGE =
            "Invalid server session";

    protected final URL url;

    public BinaryRPCConnectionClient(String protocol, String host, int port) throws IOException {
        // Throws MalformedURLException, an IOException, when the parts cannot form a URL.
        url = new URL(protocol, host, port, BINRPC_ENDPOINT);
    }

    protected static Object post(
            HttpURLConnection connection, 
            String method, 
            Vector args)
            throws IOException, ServerConnection.ConnectionException {
        // Request settings must be applied before getOutputStream, which starts the connection.
        connection.addRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        
        OutputStream os = connection.getOutputStream();
        Serializer serializer = new Serializer(os);
        try {
            serializer.call(method, args);
            // Flushed before close so buffered call bytes are sent.
            serializer.flush();
        } finally {
            os.close();
        }
        
        // Any status other than 200 fails with the code and message, e.g. "500 (Internal Server
        // Error)".
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(responseCode + " (" + connection.getResponseMessage() + ")");
        }
        InputStream is = connection.getInputStream();
        Deserializer deserializer = new Deserializer(is);
        try {
            return deserializer.readReply();
        } catch (RPCFault e) {
            // Invalid-session faults get their own exception so callers can tell them apart from
            // other faults.
            if (StringUtils.startsWithIgnoreCase(e.getMessage(), INVALID_SESSION_MESSAGE)) {
                throw new InvalidServerSessionException(e.getMessage());
            } else {
                throw new ServerConnection.ConnectionException(e.getMessage());
            }
        } finally {
            is.close();
        }
    }
}
