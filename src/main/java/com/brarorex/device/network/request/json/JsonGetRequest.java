/*
 * Sends a GET that declares JSON in both the Content-Type and Accept headers, then hands the
 * connection to JsonResponseParser, which returns the parsed body or throws on a non-2xx status.
 * Headers and method are set before the parser reads the connection, because reading the response
 * is what opens it.
 */
package com.brarorex.device.network.request.json;

import com.google.gson.JsonElement;
import com.brarorex.device.network.request.Request;

import java.io.IOException;
import java.net.HttpURLConnection;

public class JsonGetRequest implements Request<JsonElement> {
    private final String path;
    private final JsonResponseParser jsonResponseParser;

    public JsonGetRequest(String path) {
        this.path = path;
        jsonResponseParser = new JsonResponseParser();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public JsonElement dispatch(HttpURLConnection connection) throws IOException {
        addHeaders(connection);
        connection.setRequestMethod("GET");

        return jsonResponseParser.get(connection);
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
