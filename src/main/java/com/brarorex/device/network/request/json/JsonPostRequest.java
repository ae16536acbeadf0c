/*
 * Sends a JSON body with POST and returns the parsed response through JsonResponseParser. The body
 * is logged at debug level, or shown as a mask when requestLoggable is false. It is then
 * serialized with toString() and written as UTF-8 before the response is read.
 */
package com.brarorex.device.network.request.json;

import com.google.gson.JsonElement;
import com.brarorex.device.network.request.Request;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPostRequest implements Request<JsonElement> {
    private final static Logger logger = LoggerFactory.getLogger(JsonPostRequest.class);
    private final String path;
    private final JsonElement requestBody;
    private final boolean requestLoggable;
    private final JsonResponseParser jsonResponseParser;

    public JsonPostRequest(String path, JsonElement requestBody, boolean requestLoggable) {
        this.path = path;
        this.requestBody = requestBody;
        this.requestLoggable = requestLoggable;
        this.jsonResponseParser = new JsonResponseParser();
    }

    public String getPath() {
        return path;
    }

    public JsonElement dispatch(HttpURLConnection connection) throws IOException {
        // Only the request body is masked; the response stays loggable because isResponseLoggable
        // returns true whatever requestLoggable is.
        logger.debug("Request body: {}", requestLoggable ? requestBody : "**masked**");

        addHeaders(connection);

        connection.setRequestMethod("POST");
        // Allows the getOutputStream() call below; the method and headers must already be set,
        // since opening that stream connects.
        connection.setDoOutput(true);

        // The JSON text is encoded as UTF-8.
        OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()), "UTF-8");
        try {
            out.write(requestBody.toString());
            out.flush();
            // The response is parsed while the writer is still open, and the finally block closes
            // the writer whether parsing succeeds or throws.
            return jsonResponseParser.get(connection);
        } finally {
            out.close();
        }
    }

    private void addHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
    }

    @Override
    public boolean isResponseLoggable() {
        return true;
    }
}
