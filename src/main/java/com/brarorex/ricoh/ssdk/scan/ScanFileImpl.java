/*
 * Gives access to one scanned page that a device serves over HTTP. The first call to
 * getInputStream, getLength or getClockwiseRotationDegrees opens a GET request for fileUri with a
 * pageNo query parameter. That connection is shared by all three calls until close. A response
 * other than 200 makes that first call throw IOException. close releases the stream and the
 * connection and resets both fields, so a later call opens a fresh request.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.scan.ScanFile;
import com.brarorex.device.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.velralio.ssdk.wrapper.client.BasicRestContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanFileImpl implements ScanFile {

    private static final Logger logger = LoggerFactory.getLogger(ScanFileImpl.class);

    private final String fileUri;
    private final int pageNumber;
    private HttpURLConnection connection;
    private InputStream inputStream;

    ScanFileImpl(String fileUri, int pageNumber) {
        this.fileUri = fileUri;
        this.pageNumber = pageNumber;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        openConnectionIfRequired();

        // Keep reference to the input stream so that it is closed when close() is called
        inputStream = connection.getInputStream();
        return inputStream;
    }

    @Override
    public long getLength() throws IOException {
        openConnectionIfRequired();
        // Returns -1 when the response has no Content-Length header, and the int is widened to
        // long.
        return connection.getContentLength();
    }

    int getClockwiseRotationDegrees() throws IOException {
        openConnectionIfRequired();
        // A missing header gives null, so the method returns 0. For example, "90" returns 90,
        // while "abc" is logged and returns 0.
        final String xRotationValue = connection.getHeaderField("X-Rotate");
        if (StringUtils.isNotBlank(xRotationValue)) {
            try {
                return Integer.parseInt(xRotationValue);
            } catch (NumberFormatException e) {
                logger.error("File has an invalid rotation value: {}", xRotationValue);
            }
        }

        return 0;
    }

    @Override
    public void close() {
        logger.debug("Closing connection for URL {}, page {}", fileUri, pageNumber);

        if (inputStream != null) {
            IOUtils.closeQuietly(inputStream);
            // Nulling both fields makes repeated close() calls harmless, and lets a later call
            // reconnect through openConnectionIfRequired.
            inputStream = null;
        }

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void openConnectionIfRequired() throws IOException {
        if (connection == null) {
            connection = openConnection();
        }
    }

    private HttpURLConnection openConnection() throws IOException {
        logger.debug("Opening connection for URL {}, page {}", fileUri, pageNumber);

        // For example, a fileUri ending in /scan/1 with page 2 requests /scan/1?pageNo=2.
        final HttpURLConnection connection = (HttpURLConnection) (new URL(fileUri + "?pageNo=" + pageNumber)).openConnection();
        connection.setRequestMethod("GET");
        // Only the connect timeout is set from BasicRestContext; the read timeout stays at the
        // HttpURLConnection default.
        connection.setConnectTimeout(new BasicRestContext().getConnectionTimeout());

        // getResponseCode sends the request and reads the status line, so the network round trip
        // happens inside openConnection.
        final int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            final String responseMessage = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("Unexpected response retrieving file from the device." + responseCode + " - " + responseMessage);
        }

        return connection;
    }
}
