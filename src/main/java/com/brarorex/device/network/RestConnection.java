/*
 * Streams an input stream to a server as a chunked HTTP POST and returns a JSON object read from
 * the response. post sets up the request, copies the data through a buffer, and hands the
 * connection to processResponse. processResponse rejects any non-2xx status and scans the body
 * line by line for JSON. post disconnects whether it returns or throws. The connection is also
 * kept in a field so that close can disconnect it.
 */
package com.brarorex.device.network;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestConnection {

    private static final int BYTES_PER_CHUNK = 100 * 1024;

    private static final Logger logger = LoggerFactory.getLogger(RestConnection.class);

    private HttpURLConnection connection;

    JSONObject post(HttpURLConnection connection, InputStream data) throws IOException {
        this.connection = connection;
        try {
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Chunked mode lets the body be sent without knowing its length and without the
            // connection buffering all of it first.
            connection.setChunkedStreamingMode(BYTES_PER_CHUNK);
            addHeaders(connection);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            // Nothing is written through this writer. It is flushed and then closed in the finally
            // block, and closing it also closes the buffered request stream.
            OutputStreamWriter writer = new OutputStreamWriter(out);
            try {
                writer.flush();
                writeRequestBody(data, out);

                return processResponse(connection);
            } finally {
                writer.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void writeRequestBody(InputStream data, OutputStream out) throws IOException {
        logger.debug("stream writing...");

        byte[] buffer = new byte[1024];
        int bytesRead;
        int bytesWritten = 0;
        // read returns -1 only at end of stream, so a read of 0 bytes just loops again. The
        // counter is an int used only for the log line.
        while ((bytesRead = data.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead);
            bytesWritten += bytesRead;
        }
        // The flush pushes the last partly filled buffer to the connection before the response is
        // requested.
        out.flush();

        logger.debug("stream wrote {} bytes", bytesWritten);
    }

    private void addHeaders(HttpURLConnection con) {
        con.addRequestProperty("Content-Type", "application/octet-stream");
        con.addRequestProperty("Accept", "application/json");
    }

    private JSONObject processResponse(HttpURLConnection con) throws IOException {
        int responseCode = con.getResponseCode();
        String responseMessage = con.getResponseMessage();
        logger.debug("Response {} - {} received", responseCode, responseMessage);

        if (!httpSuccess(responseCode)) {
            throw new IOException(responseCode + " (" + responseMessage + ")");
        } else {
            BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                JSONObject result = null;
                // Return the first JSON line carrying a success flag, otherwise the last parsed JSON line.
                while ((line = rd.readLine()) != null) {
                    try {
                        // A line that fails to parse is skipped and result keeps its previous
                        // value. For example, the lines {"a":1} and junk return {"a":1}. An empty
                        // body, or one with no parsable line, returns null.
                        result = new JSONObject(line);

                        if (result.has("success")) {
                            return result;
                        }
                    } catch (JSONException ignored) {
                    }
                }
                return result;
            } finally {
                rd.close();
            }
        }
    }

    private static boolean httpSuccess(int responseCode) {
        // Any status from 200 to 299 counts as success; for example, 204 / 100 = 2.
        return (responseCode / 100) == 2;
    }
}
