/*
 * Uploads a stream in three requests. A GET on the upload URL returns a signed URL as its body. A
 * POST to that signed URL starts a resumable upload and returns the final location in its Location
 * header. A stream request then sends the data to that location through the caller's client. The
 * first two steps use the shared controller connection with 5 s timeouts, log their errors and
 * return an empty string on failure, which uploadFile turns into a failure object. Only the last
 * step can throw, as the client's dispatchRequest does.
 */
package com.brarorex.device.network;

import com.google.gson.JsonObject;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.request.json.ScanStorageURLStreamRequest;
import com.brarorex.device.util.IOUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanStorageURLUploader {
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 5000;
    private static final int READ_TIMEOUT_MILLISECONDS = 5000;

    private static final Logger logger = LoggerFactory.getLogger(ScanStorageURLUploader.class);

    /**
     * The last step's reply is taken to be a JsonObject, because the generic reply type is
     * inferred from this return type.
     */
    public static JsonObject uploadFile(String uploadUrl, InputStream inputStream, ConnectionClient connectionClient) {

        String signedURL = getSignedURL(uploadUrl);
        if (StringUtils.isBlank(signedURL)) {
            return createFailureJsonResponse();
        }

        String uploadLocationURL = requestUploadLocationURL(signedURL);
        if (StringUtils.isBlank(uploadLocationURL)) {
            return createFailureJsonResponse();
        }

        return connectionClient.dispatchRequest(new ScanStorageURLStreamRequest(uploadLocationURL, inputStream));
    }

    private static String getSignedURL(String uploadURL) {
        String responseMessage = "";
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            ConnectionClient conClient = Controller.getInstance().getConnection();
            conn = conClient.openConnection(uploadURL);
            // These are set after openConnection, so they replace the timeouts configureConnection
            // applied from the client.
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(READ_TIMEOUT_MILLISECONDS);
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. Any other code or any exception leaves the empty string,
            // which uploadFile treats as failure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder out = new StringBuilder();
                String line;
                // Lines are trimmed and joined with nothing between them, so a body with padded
                // lines or a trailing newline still yields one unbroken URL.
                while ((line = reader.readLine()) != null) {
                    out.append(line.trim());
                }
                responseMessage = out.toString();
                logger.debug("successfully received signedURL");
            } else {
                logger.error("expecting a {}, but got {} during getSignedURL", HttpURLConnection.HTTP_OK, responseCode);
            }
        } catch (Exception ex) {
            logger.error("failed to get signed url from upload url {}", uploadURL, ex);
        } finally {
            IOUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseMessage;
    }

    private static String requestUploadLocationURL(String signedURL) {
        String responseMessage = "";
        HttpsURLConnection conn = null;
        try {
            ConnectionClient conClient = Controller.getInstance().getConnection();
            // The cast fails for a non-HTTPS URL. That ClassCastException is caught below and
            // gives an empty result.
            conn = (HttpsURLConnection) conClient.openConnection(signedURL);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(READ_TIMEOUT_MILLISECONDS);

            // An output-enabled POST declaring zero length, with the resumable start header. No
            // body is ever written.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", "0");
            conn.setRequestProperty("Content-Type", "");
            conn.setRequestProperty("x-goog-resumable", "start");

            conn.connect();
            int responseCode = conn.getResponseCode();

            // Expects 201 Created. A missing location header gives null, which uploadFile's
            // isBlank check also treats as failure.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                responseMessage = conn.getHeaderField("location");
                logger.debug("successfully received upload location");
            } else {
                logger.error("expecting a {}, but got {} during requestUploadLocation", HttpURLConnection.HTTP_CREATED, responseCode);
            }
        } catch (Exception ex) {
            logger.error("failed to get upload location from signed url", ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseMessage;
    }

    /**
     * Built locally for the first two steps' failures, shaped as {"success": false}.
     */
    private static JsonObject createFailureJsonResponse() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("success", false);
        return jsonObject;
    }
}
