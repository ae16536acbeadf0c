/*
 * Sends one binary RPC call as an HTTP POST and returns the deserialized reply. dispatch logs the
 * method with redacted arguments or a masked placeholder, writes the serialized call as the
 * request body, and reads a reply only on HTTP 200. RPC faults become exceptions, split by whether
 * the fault message marks an invalid session.
 */
package com.brarorex.device.network.request;

import biz.papercut.binrpc.common.Deserializer;
import biz.papercut.binrpc.common.RPCFault;
import biz.papercut.binrpc.common.Serializer;

import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.InvalidServerSessionException;
import com.brarorex.util.Redact;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryRpcRequest implements Request<Object> {

    private static final Logger logger = LoggerFactory.getLogger(BinaryRpcRequest.class);
    /**
     * Matched case-insensitively as a fault-message prefix; a match throws
     * InvalidServerSessionException instead of ConnectionException.
     */
    private static final String INVALID_SESSION_MESSAGE = "Invalid server session";

    private final String method;
    private final Vector<Object> args;
    /**
     * When true, arguments are never converted to strings for logging.
     */
    private final boolean doNotLogArgs;

    public BinaryRpcRequest(final String method,
                            final Vector<Object> args, final boolean doNotLogArgs) {
        this.method = method;
        this.args = args;
        this.doNotLogArgs = doNotLogArgs;
    }

    @Override
    public Object dispatch(HttpURLConnection connection) throws IOException {
        // Get a whole String before logging to single append and write call
        StringBuilder redactedArgs = new StringBuilder();
        if (!doNotLogArgs) {
            // Null arguments log as empty text, and values are joined without separators, so ("a",
            // "b") logs as "m(ab)".
            for (Object object : args) {
                String toLog = (object == null) ? "" : object.toString();
                redactedArgs.append(Redact.redactEmail(toLog));
            }
        }
        logger.debug("Calling method {}({})", method, doNotLogArgs ? RequestConstants.MASKED : redactedArgs);
        connection.addRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Call method
        OutputStream out = connection.getOutputStream();
        Serializer s = new Serializer(out);
        try {
            s.call(method, args);
            s.flush();
        } finally {
            // Closing in finally ends the request body even if serialization throws.
            out.close();
        }

        // Reading the response code completes the exchange; any status but 200, such as 500,
        // becomes ConnectionException "500 (Internal Server Error)".
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Get reply
            try (InputStream in = connection.getInputStream()) {
                Deserializer ds = new Deserializer(in);

                return ds.readReply();
            } catch (RPCFault fault) {
                String msg = fault.getMessage();
                if (StringUtils.startsWithIgnoreCase(msg, INVALID_SESSION_MESSAGE)) {
                    throw new InvalidServerSessionException(fault.getMessage());
                }
                throw new ConnectionException(fault.getMessage());
            }
        }
        throw new ConnectionException(responseCode + " (" +
                connection.getResponseMessage() + ")");
    }

    @Override
    public String getPath() {
        // Every call uses this one path; the method name travels inside the serialized body.
        return "/rpc/extdevice/binrpc";
    }

    @Override
    public boolean isResponseLoggable() {
        return true;
    }
}
