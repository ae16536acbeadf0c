/*
 * Turns a completed HttpURLConnection into a Gson JsonElement. It reads the status, picks the body
 * stream for success or failure, and reads the whole body as UTF-8 text. A successful body is
 * parsed; a failed one becomes an HttpResponseException carrying the status and an extracted
 * message. The reader and the stream are closed in nested finally blocks even when an exception is
 * thrown.
 */
package com.brarorex.device.network.request.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.HttpResponseException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonResponseParser {
    private static final Logger logger = LoggerFactory.getLogger(JsonResponseParser.class);

    public JsonElement get(HttpURLConnection connection) throws IOException {
        int responseCode = getResponseCode(connection);
        boolean success = isSuccess(responseCode);

        // A failed request with no error stream falls back to getInputStream(), and to an empty
        // body when that throws IOException for statuses of 400 and above.
        InputStream inputStream = getInputStream(connection, success);
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            try {
                // The body is read in full before the status is acted on, so the failure path can
                // log and report the server's text.
                String responseString = readResponseToString(reader);

                if (!success) {
                    logger.error("Bad response {} - {}", responseCode, responseString);
                    // For a 404 with body {"errorMessage":"gone"} the exception carries code 404
                    // and message gone; a plain-text body is passed through unchanged.
                    throw new HttpResponseException(responseCode, getErrorMessage(responseString));
                }

                return convertSuccessfulResponseToJSON(responseString);
            } finally {
                reader.close();
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private int getResponseCode(HttpURLConnection connection) throws IOException {
        try {
            return connection.getResponseCode();
        } catch (IOException ioException) {
            // Only this exact message is mapped to 401; any other IOException from
            // getResponseCode() propagates to the caller.
            if ("No authentication challenges found".equals(ioException.getMessage())) {
                // A 401 without an authentication challenge surfaces as this exception
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            } else {
                throw ioException;
            }
        }
    }

    private InputStream getInputStream(HttpURLConnection connection, boolean success) throws IOException {
        if (success) {
            return connection.getInputStream();
        } else {
            InputStream inputStream = connection.getErrorStream();
            if (inputStream == null) {
                // No error stream available, fall back to the regular input stream
                try {
                    inputStream = connection.getInputStream();
                } catch (IOException ioException) {
                    // No body is available for this status, so it is read as empty
                    inputStream = new ByteArrayInputStream(new byte[0]);
                }
            }
            return inputStream;
        }
    }

    /**
     * Returns the errorMessage field's string when the body is a JSON object that has it. For
     * non-JSON text, a non-object or a missing field, the exception is swallowed and the body is
     * returned as it came; blank text is returned untouched.
     */
    private String getErrorMessage(String responseString) {
        if (StringUtils.isNotBlank(responseString)) {
            JsonParser jsonParser = new JsonParser();
            try {
                responseString = jsonParser.parse(responseString).getAsJsonObject().get("errorMessage").getAsString();
            } catch (Exception je) {
                // this is not a json error message, it is normal text. so we print it as it is.
            }
        }
        return responseString;
    }

    private JsonElement convertSuccessfulResponseToJSON(String responseString) {
        // An empty or whitespace-only success body, such as a 204 response, yields
        // JsonNull.INSTANCE instead of a parse error.
        if (StringUtils.isBlank(responseString)) {
            return JsonNull.INSTANCE;
        } else {
            JsonParser jsonParser = new JsonParser();
            try {
                return jsonParser.parse(responseString);
            } catch (Exception exception) {
                logger.error("Unable to parse response: {}", responseString, exception);
                // Unparseable text on a successful status is logged in full and rethrown as
                // ConnectionException wrapping the parser's exception.
                throw new ConnectionException("Error parsing response", exception);
            }
        }
    }

    private String readResponseToString(BufferedReader reader) throws IOException {
        String responseString;
        StringBuilder response = new StringBuilder();
        // readLine() strips line terminators and the pieces are joined with nothing between them,
        // so a body whose two lines are a and b becomes ab.
        while ((responseString = reader.readLine()) != null) {
            response.append(responseString);
        }
        return response.toString();
    }

    /**
     * For example 204 / 100 is 2 and counts as success, while 302 / 100 is 3 and 404 / 100 is 4,
     * so redirects and client errors both take the failure path.
     */
    private boolean isSuccess(int responseCode) {
        // 2 in hundreds place is HTTP success
        return (responseCode / 100 == 2);
    }
}
