/*
 * Extends HttpsConnectionClient with the PMITC authentication rules. Each request to the client's
 * own host gets a Bearer token, a fresh correlation ID and, when one is known, a user token
 * header. User tokens that come back in responses are cached in PmitcAuth for later requests. A
 * failed request whose WWW-Authenticate header contains not-linked clears the stored auth and
 * becomes UnlinkedApplicationException. Connectivity checks also open a socket to the host, and
 * testConnection performs a TLS handshake.
 */
package com.brarorex.device.pmitc;

import android.os.Build;

import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.HttpsConnectionClient;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.network.request.Request;
import com.brarorex.util.Redact;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;

public class PmitcConnectionClient extends HttpsConnectionClient {
    /**
     * Set by pinToCurrentUser; when non-null it replaces the PmitcAuth token on every later
     * request from this client.
     */
    private volatile String pinnedUserAuthToken;

    public PmitcConnectionClient(String host, int port, NetworkConnectionState networkConnectionState) {
        super(host, port, networkConnectionState);
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) {
        super.configureConnection(connection);

        // Add auth headers only to requests for this client's host
        if (connection.getURL().getHost().equals(host)) {
            // Read on every request, so a token changed in PmitcAuth takes effect at once; only
            // null is skipped, so an empty token still gives "Bearer ".
            String authToken = PmitcAuth.getInstance().getAuthToken();
            if (authToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            // A new ID for each request: a fixed prefix plus the first 20 hex characters of a
            // random UUID with its dashes removed.
            String correlationID = PmitcHttpHeader.newCorrelationID();
            logger.debug("Using Correlation ID: {} for request: {}", correlationID, Redact.redactEmail(connection.getURL().getPath()));
            connection.setRequestProperty(PmitcHttpHeader.CORRELATION_ID, correlationID);

            // An identifier for the current application user.
            final String userAuthToken = pinnedUserAuthToken != null ? pinnedUserAuthToken : PmitcAuth.getInstance().getUserToken();
            if (userAuthToken != null) {
                logger.debug("Including user token header");
                connection.setRequestProperty(PmitcHttpHeader.USER_TOKEN, userAuthToken);
            }
        }
    }

    @Override
    protected Object dispatchRequest(Request request, HttpURLConnection connection) throws IOException {
        try {
            return super.dispatchRequest(request, connection);
        } catch (ConnectionException connectionException) {
            if (isAppNotLinkedError(connection)) {
                logger.warn("App is no longer linked. Reverting to unlinked state.");
                // Clearing also saves the blanked state, so the unlinked state survives a restart.
                PmitcAuth.getInstance().clear();

                throw new UnlinkedApplicationException("This application is not ready and requires an administrator to set it up.", connectionException);
            } else {
                throw connectionException;
            }
        }
    }

    @Override
    protected void onResponse(HttpURLConnection connection) throws IOException {
        super.onResponse(connection);

        // Any user token the server returns replaces the cached one, which the next request sends
        // unless a token is pinned.
        final String userAuthToken = connection.getHeaderField(PmitcHttpHeader.USER_TOKEN);
        if (userAuthToken != null) {
            logger.debug("Caching user auth token to be used for subsequent requests");
            PmitcAuth.getInstance().setUserToken(userAuthToken);
        }
    }

    private boolean isAppNotLinkedError(HttpURLConnection connection) {
        // An unlinked app is signalled by "not-linked" in the WWW-Authenticate header
        final String wwwAuthenticateHeader = connection.getHeaderField(PmitcHttpHeader.WWW_AUTHENTICATE_HEADER);
        // StringUtils.contains returns false for a null header, so a response without
        // WWW-Authenticate is rethrown as an ordinary failure.
        return StringUtils.contains(wwwAuthenticateHeader, "not-linked");
    }

    @Override
    protected boolean isNetworkConnected() throws IOException {
        // Also require the host to be reachable
        return super.isNetworkConnected() && isHostReachable();
    }

    /**
     * Connects and closes a socket within the connect timeout; it never returns false, because a
     * refused or timed-out connect throws IOException instead.
     */
    private boolean isHostReachable() throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), getConnectTimeoutMillis());
        }

        return true;
    }

    /**
     * Throws an exception if the network is unavailable or the connection to the host fails.
     */
    public void testConnection() throws IOException {
        waitUntilNetworkAvailableOrTimeout();

        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        try (SSLSocket socket = (SSLSocket) factory.createSocket(host, port)) {
            socket.setSoTimeout(getConnectTimeoutMillis());
            // If SNI could not be added, no handshake runs and the method returns normally.
            if (addSniSupport(socket)) {
                socket.startHandshake();
            }
        }
    }

    private boolean addSniSupport(SSLSocket socket) {
        // On API level 22 and below the hostname is set through the socket's setHostname method by
        // reflection; newer levels skip this and return true.
        if (Build.VERSION.SDK_INT <= 22) {
            try {
                Class socketInternal = socket.getClass();
                Method setHostname = socketInternal.getMethod("setHostname", String.class);
                setHostname.invoke(socket, host);
            } catch (Exception e) {
                logger.warn("Failed to add SNI support to the socket for testing connections", e);
                return false;
            }
        }

        return true;
    }

    /**
     * While a request is dispatched, a user auth token is included if one is found in PMITC cache.
     *
     * Call pinToCurrentUser() to use the current user auth token for every subsequent request.
     */
    public void pinToCurrentUser() {
        // Captures the token at call time, so later changes in PmitcAuth do not affect this
        // client; pinning while the token is null leaves requests reading the cache.
        this.pinnedUserAuthToken = PmitcAuth.getInstance().getUserToken();
    }

    public boolean requiresSensitiveDataToBeEncrypted() {
        return false;
    }

    @Override
    protected int getConnectTimeoutMillis() {
        // 8000 ms applies to the connect step, the reachability socket and the test handshake's
        // read timeout.
        return 8000;
    }

    @Override
    protected int getReadTimeoutMillis() {
        return 8000;
    }
}
