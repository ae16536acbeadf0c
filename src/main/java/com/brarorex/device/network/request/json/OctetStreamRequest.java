/*
 * Uploads the bytes of a caller-supplied InputStream as an application/octet-stream body using
 * chunked transfer, then returns the JSON response. dispatch configures the connection, copies the
 * stream in 1024-byte reads, and closes the output to end the body before reading the response.
 * getHTTPMethod and getJsonResponse are protected hooks; ScanStorageURLStreamRequest overrides
 * them to send PUT and to report a success flag instead of the parsed body.
 */
package com.brarorex.device.network.request.json;

import com.google.gson.JsonElement;
import com.brarorex.device.network.request.Request;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OctetStreamRequest implements Request<JsonElement> {

    /**
     * 100 * 1024 is 102400 bytes, the chunk length given to setChunkedStreamingMode.
     */
    private static final int BYTES_PER_CHUNK = 100 * 1024; // 100 kB per chunk
    private static final Logger logger = LoggerFactory.getLogger(OctetStreamRequest.class);

    private final String path;
    /**
     * Read to its end by writeRequestBody but not closed by this class.
     */
    private final InputStream inputStream;
    private final JsonResponseParser jsonResponseParser;

    public OctetStreamRequest(String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
        this.jsonResponseParser = new JsonResponseParser();
    }

    public String getPath() {
        return path;
    }

    public JsonElement dispatch(HttpURLConnection connection) throws IOException {
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod(getHTTPMethod());
        // Must be set before getOutputStream() opens the connection; it lets a body of unknown
        // length be sent without buffering all of it.
        connection.setChunkedStreamingMode(BYTES_PER_CHUNK);

        addHeaders(connection);

        BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
        OutputStreamWriter outW = new OutputStreamWriter(out);

        try {
            outW.flush();
            writeRequestBody(out);
        } finally {
            // Closing the writer also closes the buffered stream and the connection's output
            // stream, which ends the chunked body before the response is read.
            outW.close();
        }
        return getJsonResponse(connection);
    }

    protected JsonElement getJsonResponse(HttpURLConnection connection) throws IOException {
        return jsonResponseParser.get(connection);
    }

    private void writeRequestBody(OutputStream out) throws IOException {
        logger.debug("stream writing...");
        final byte[] readBuffer = new byte[1024];

        int incomingByteCount = 0;
        int total = 0;
        // The loop ends only when read() returns -1; a read of 0 bytes writes nothing and loops
        // again, and total counts every byte copied.
        while ((incomingByteCount = inputStream.read(readBuffer)) >= 0) {
            out.write(readBuffer, 0, incomingByteCount);
            total += incomingByteCount;
        }
        out.flush();

        logger.debug("stream wrote {} bytes", total);
    }

    private void addHeaders(HttpURLConnection connection) {
        connection.addRequestProperty("Content-Type", "application/octet-stream");
        connection.addRequestProperty("Accept", "application/json");
    }

    protected String getHTTPMethod() {
        return "POST";
    }

    @Override
    public boolean isResponseLoggable() {
        return true;
    }
}
