/*
 * Represents one scanned page stored at an HTTP URL and fetches it lazily. The first call to
 * getInputStream, getLength or getRotationDegrees opens one GET connection for that page. Later
 * calls reuse it, reading the body, the content length or the X-Rotate header from the same
 * response. delete sends a separate DELETE to the bare URL, without the page parameter, and only
 * logs failures. close releases the stream and the shared connection, so the next accessor call
 * opens a fresh connection.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.scan.ScanFile;
import com.brarorex.device.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.velralio.ssdk.wrapper.client.BasicRestContext;
import jp.co.velralio.ssdk.wrapper.client.RestContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link ScanFile} interface which will download files stored at a given URL.
 */
class HttpScanFile implements ScanFile {

    private static final Logger logger = LoggerFactory.getLogger(HttpScanFile.class);

    /**
     * Base URL of the file; openConnection appends the pageNo query parameter to it, while delete
     * uses it unchanged.
     */
    private final String fileUri;
    private final int pageNumber;
    /**
     * Shared connection, null until the first accessor call and again after close; once set, its
     * response has already returned HTTP 200.
     */
    private HttpURLConnection connection;
    /**
     * Last stream handed out by getInputStream, kept so that close can shut it.
     */
    private InputStream inputStream;

    HttpScanFile(final String fileUri, final int pageNumer) {
        this.fileUri = fileUri;
        this.pageNumber = pageNumer;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        openConnectionIfRequired();

        inputStream = connection.getInputStream();

        return inputStream;
    }

    @Override
    public long getLength() throws IOException {
        openConnectionIfRequired();
        // Content-Length of the cached GET response, -1 when the server sends none; the int is
        // widened to long.
        return connection.getContentLength();
    }

    @Override
    public int getRotationDegrees() throws IOException {
        openConnectionIfRequired();

        // A missing or blank header yields 0, and a non-numeric one is logged and also yields 0;
        // for example "90" returns 90 and "abc" returns 0.
        final String rotationStr = connection.getHeaderField("X-Rotate");
        if (StringUtils.isNotBlank(rotationStr)) {
            try {
                return Integer.parseInt(rotationStr);
            } catch (NumberFormatException ex) {
                logger.error("File has an invalid rotation value: {}", rotationStr);
            }
        }

        return 0;
    }

    /**
     * Performs a DELETE on the URL this object was created with which should point to a file.
     */
    @Override
    public void delete() {
        // Declared outside the try so the finally block can disconnect it even when a later step
        // throws.
        HttpURLConnection urlConnection = null;
        try {
            logger.debug("Deleting file {}", fileUri);

            final URL url = new URL(fileUri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");

            // Timeouts come from a default rest context, the same way openConnection sets them for
            // the GET.
            RestContext restContext = new BasicRestContext();
            urlConnection.setConnectTimeout(restContext.getConnectionTimeout());
            urlConnection.setReadTimeout(restContext.getSoTimeout());

            // Reading the response code sends the request; a status other than 200 is only logged,
            // and every exception is caught, so a failed delete never reaches the caller.
            final int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.error("Failed to delete file. Http response code {}", responseCode);
            }
        } catch (Exception ex) {
            logger.error("Failed to delete file", ex);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    @Override
    public void close() {
        logger.debug("Closing connection for URL {}, page {}", fileUri, pageNumber);

        // The stream is closed before the connection is dropped, and both fields are reset, so a
        // second close does nothing and the next accessor reopens.
        if (inputStream != null) {
            IOUtils.closeQuietly(inputStream);
            inputStream = null;
        }

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * If openConnection throws, the field stays null, so the next accessor call tries again.
     */
    private void openConnectionIfRequired() throws IOException {
        if (connection == null) {
            connection = openConnection();
        }
    }

    /**
     * Opens a connection for downloading file from the URL the instance was created with.
     */
    private HttpURLConnection openConnection() throws IOException {
        logger.debug("Opening connection for URL {}, page {}", fileUri, pageNumber);

        final URL url = new URL(fileUri + "?pageNo=" + pageNumber);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        RestContext restContext = new BasicRestContext();
        connection.setConnectTimeout(restContext.getConnectionTimeout());
        connection.setReadTimeout(restContext.getSoTimeout());

        // getResponseCode performs the request, so the status is checked before the connection is
        // cached; a non-200 response is disconnected and turned into an IOException carrying the
        // code and the message.
        final int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            final String responseMessage = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("Unexpected response retrieving file from the device."
                    + responseCode
                    + " - "
                    + responseMessage);
        }

        return connection;
    }
}
