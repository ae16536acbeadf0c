package com.brarorex.device.network.request.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a stream with PUT and reports success based on the HTTP status code
 * instead of parsing the response body.
 */
public class ScanStorageURLStreamRequest extends OctetStreamRequest {
    private static final Logger logger = LoggerFactory.getLogger(ScanStorageURLStreamRequest.class);

    public ScanStorageURLStreamRequest(String path, InputStream inputStream) {
        super(path, inputStream);
    }

    @Override
    protected JsonElement getJsonResponse(HttpURLConnection connection) throws IOException {
        // The status is read straight from the connection, so an IOException here propagates
        // without the 401 mapping that JsonResponseParser applies.
        int responseCode = connection.getResponseCode();
        boolean success = false;

        // Both 200 and 201 count as a successful PUT
        if (responseCode == HttpURLConnection.HTTP_CREATED ||
                responseCode == HttpURLConnection.HTTP_OK) {
            success = true;
        } else {
            success = false;
            // Any other code, including 204 or other 2xx codes, gives success=false instead of an
            // exception.
            logger.error("Unexpected response code {}, res message: {}", responseCode,
                    connection.getResponseMessage());
        }
        // The response body is ignored; only the success flag is returned.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("success", success);
        // Callers always get an object with a single boolean success property.
        return jsonObject;
    }

    protected String getHTTPMethod() {
        return "PUT";
    }
}
