package com.brarorex.device.network.request;

import com.brarorex.device.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Returns the raw body bytes, which are never logged.
 */
public class BinaryGetRequest implements Request<byte[]> {
    private final String path;

    public BinaryGetRequest(final String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Stream bytes from <i>connection</i> and return as byte array.
     *
     * @param connection to dispatch request
     * @return byte[] of bytes streamed or empty byte array if FileNotFound
     * @throws IOException during connection
     */
    @Override
    public byte[] dispatch(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        try {
            // HttpURLConnection throws FileNotFoundException for a 404 reply, and that is mapped
            // to an empty array below.
            inputStream = connection.getInputStream();
            return IOUtils.convertInputStreamToByteArray(inputStream);
        } catch (FileNotFoundException e) {
            return new byte[0];
        } finally {
            // Runs on every path. inputStream is still null if getInputStream threw.
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public boolean isResponseLoggable() {
        return false;
    }
}
