package com.brarorex.device.network;

import com.brarorex.device.util.SimpleLoggerFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;

/**
 * HTTPS variant. A server whose chain the platform rejects is still accepted if its chain
 * fingerprint equals trustedFingerprint, both in trust checking and in hostname checking.
 */
public class BinaryRPCHttpsConnectionClient extends BinaryRPCConnectionClient {
    private static final Logger logger = SimpleLoggerFactory.getLogger(BinaryRPCHttpsConnectionClient.class);

    private HttpsURLConnection connection;
    /**
     * Created on first use and reused by later calls. It records the last server chain it was
     * given.
     */
    private PinningTrustManager pinningTrustManager;

    private final String sslProtocol;
    private final String fingerprintAlgorithm;
    private final String trustedFingerprint;

    public static ServerConnection.ConnectionClientFactory getFactory(String sslProtocol, String fingerprintAlgorithm, String trustedFingerprint) {
        return new BinaryRPCHttpsConnectionClientFactory(sslProtocol, fingerprintAlgorithm, trustedFingerprint);
    }

    private BinaryRPCHttpsConnectionClient(String host, int port, String sslProtocol, String fingerprintAlgorithm, String trustedFingerprint)
            throws IOException {
        super("https", host, port);
        this.sslProtocol = sslProtocol;
        this.fingerprintAlgorithm = fingerprintAlgorithm;
        this.trustedFingerprint = trustedFingerprint;
    }

    /**
     * Synchronized so that connection and the chain recorded by the trust manager belong to the
     * same call when a handshake fails.
     */
    @Override
    public synchronized Object execute(String method, Vector args) throws IOException, ServerConnection.ConnectionException {
        connection = (HttpsURLConnection) url.openConnection();
        configureHttps(connection);

        try {
            return post(connection, method, args);
        } catch (SSLHandshakeException e) {
            // The untrusted chain is overwritten by the next handshake, so capture it now.
            throw new ConnectionCertificateException(
                    "Server certificate is untrusted.", (pinningTrustManager != null) ? pinningTrustManager.untrustedChain : null, e);
        }
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Modifies the given HttpsURLConnection such that it will validate the
     * server certificate against the trusted fingerprint.
     * 
     * @param connection
     *            The connection to modify to use https.
     * @throws ServerConnection.ConnectionException where HTTPS cannot be configured.
     */
    private void configureHttps(HttpsURLConnection connection)
            throws ServerConnection.ConnectionException {
        try {
            if (pinningTrustManager == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                // The platform trust manager is wrapped so its decision can be overridden by the
                // pinned fingerprint. If the first trust manager is not an X509TrustManager, the
                // cast fails and is reported below as a ConnectionException.
                pinningTrustManager = new PinningTrustManager((X509TrustManager) tmf
                        .getTrustManagers()[0], fingerprintAlgorithm, trustedFingerprint);
            }

            // A new SSLContext is built on every call, but they all share the one pinning trust
            // manager.
            SSLContext context = getSSLContext(sslProtocol, pinningTrustManager);
            connection.setSSLSocketFactory(context.getSocketFactory());

            // The server's certificate is validated by the pinning trust manager. The hostname
            // is validated by the platform, unless the certificate matches the trusted fingerprint.
            connection.setHostnameVerifier(new ServerHostnameVerifier(fingerprintAlgorithm, trustedFingerprint));
        } catch (Exception e) {
            logger.debug("Unable to configure HTTPS", e);
            throw new ServerConnection.ConnectionException("Unable to configure HTTPS", e);
        }
    }

    /**
     * Builds context for SSL connection.
     *
     * @param protocol The SSL protocol version.
     * @param trustManager The trust manager.
     * @return The context.
     * @throws GeneralSecurityException if unable to create context.
     */
    private static SSLContext getSSLContext(String protocol, TrustManager trustManager)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance(protocol);
        // Null key managers mean no client certificate is offered. A null random source means the
        // default is used.
        context.init(null, new TrustManager[]{ trustManager }, null);
        return context;
    }

    /**
     * Checks if the host/port is an SSL port.
     *
     * @param host The host.
     * @param port The port number.
     * @param protocol The SSL protocol version.
     * @param timeoutMillis The timeout.
     * @return True if the host/port is an SSL port.
     */
    public static boolean isSslPort(String host, int port, String protocol, int timeoutMillis)
            throws ServerConnection.ConnectionException {
        // A GeneralSecurityException, such as an unsupported protocol name, means false. Connect
        // errors, timeouts and interruption become ConnectionException. A failed handshake returns
        // false from inside checkSslConnection.
        try {
            return checkSslConnection(host, port, protocol, timeoutMillis);
        } catch (GeneralSecurityException e) {
            logger.error("Unable to use SSL: {}", e);
            return false;
        } catch (Exception e) {
            throw new ServerConnection.ConnectionException("Failed to connect to " + host + ":" + port + ".", e);
        }
    }

    /**
     * Checks if the host/port is an SSL port.
     *
     * @param host The host.
     * @param port The port number.
     * @param protocol The SSL protocol version.
     * @param timeoutMillis The timeout.
     * @return True if the host/port is an SSL port.
     * @throws GeneralSecurityException if there is a security error.
     * @throws InterruptedException if interrupted while connecting.
     * @throws IOException if there is an error connecting to the host.
     */
    private static boolean checkSslConnection(String host, int port, String protocol, int timeoutMillis) throws GeneralSecurityException, InterruptedException, IOException {
        boolean sslPort = false;

        // We don't care whether the certificate is trusted.
        SSLContext context = getSSLContext(protocol, new TrustAllTrustManager());

        logger.debug("Connecting to {}:{}...", host, port);
        // Connected separately because new Socket(host, port) has no connect timeout. The read
        // timeout then bounds the handshake.
        Socket socket = connectWithTimeout(host, port, timeoutMillis);
        socket.setSoTimeout(timeoutMillis);

        SSLSocketFactory socketFactory = context.getSocketFactory();
        // autoClose is true, so closing sslSocket also closes the raw socket.
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, true);
        sslSocket.setSoTimeout(timeoutMillis);

        try {
            logger.debug("Initiating handshake...");
            sslSocket.startHandshake();

            // The handshake may not throw on an invalid handshake, so explicitly check whether
            // the negotiated cipher suite is valid. SSL_NULL_WITH_NULL_NULL means the
            // connection is not SSL.
            if (sslSocket.getSession().getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
                logger.debug("Connected: {}:{} - SSL cipher suite invalid.", host, port);
            } else {
                sslPort = true;
                logger.debug("Connected: {}:{} - SSL handshake succeeded.", host, port);
            }
        } catch (Exception e) {
            logger.debug("Connected: {}:{} - SSL handshake failed: {}", host, port, e);
        } finally {
            sslSocket.close();
        }

        return sslPort;
    }

    /**
     * Connects to host and port with timeout.
     * 
     * @param host
     *            the host to connect to.
     * @param port
     *            the port to connect to.
     * @param timeoutMillis
     *            the timeout limit. Must be greater zero.
     * @return the client socket.
     * @throws InterruptedException
     *             if the thread is interrupted during await.
     * @throws IOException
     *             if there is a communication error.
     */
    private static Socket connectWithTimeout(final String host, final int port, final int timeoutMillis)
            throws InterruptedException, IOException {

        // Holders let the worker thread hand back its result, because an anonymous class can only
        // capture effectively final locals.
        final Mutable<Throwable> throwableReference = new MutableObject<>();
        final Mutable<Socket> socketReference = new MutableObject<>();
        final Mutable<Boolean> abandonedReference = new MutableObject<>(Boolean.FALSE);

        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This call blocks without timing out!
                try {
                    Socket socket = new Socket(host, port);
                    synchronized (socketReference) {
                        if (abandonedReference.getValue()) {
                            socket.close();
                        } else {
                            socketReference.setValue(socket);
                        }
                    }
                } catch (Throwable throwable) {
                    throwableReference.setValue(throwable);
                }
            }
        }, "");
        // Daemon so that an abandoned connect attempt does not keep the JVM alive.
        networkThread.setDaemon(true);

        networkThread.start();

        // Wait for finish: Wait for x milliseconds on the thread. If it does not finish within that
        // time, it keeps running IN BACKGROUND!
        networkThread.join(timeoutMillis);

        // See if the thread is still running => timed out (in this case we do not care anymore
        // about the throwable)
        synchronized (socketReference) {
            if (networkThread.isAlive()) {
                abandonedReference.setValue(Boolean.TRUE);
                Socket lateSocket = socketReference.getValue();
                if (lateSocket != null) {
                    lateSocket.close();
                }
                throw new IOException("Network timeout after " + timeoutMillis + " msec");
            }
        }

        // No timeout, so see if we got any throwable
        Throwable throwable = throwableReference.getValue();
        if (throwable != null) {
            // Make sure we only declare IOExceptions: Wrap any non-IO exception
            if (throwable instanceof IOException) {
                throw (IOException) throwable;
            } else {
                logger.error("Unexpected error from connection: " + throwable.getMessage(), throwable);
                throw new IOException(throwable.getMessage());
            }
        }

        // A finished thread with no throwable has set the socket.
        return socketReference.getValue();
    }

    /**
     * This {@link X509TrustManager} implementation trusts all certificates.
     */
    private static class TrustAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] certs,
                                       String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] certs,
                                       String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * {@link X509TrustManager} implementation that provides validation of the server certificate
     * with certificate pinning i.e. The validation of the certificate against the expect
     * fingerprint.
     */
    private static class PinningTrustManager implements X509TrustManager {
        /**
         * Holds the last chain passed to checkServerTrusted. It is set before validation so
         * execute can report it after a handshake failure.
         */
        private X509Certificate[] untrustedChain = null;
        private final X509TrustManager tm;

        private final String fingerprintAlgorithm;
        private final String trustedFingerprint;

        public PinningTrustManager(X509TrustManager tm, String fingerprintAlgorithm, String trustedFingerprint) {
            this.tm = tm;
            this.fingerprintAlgorithm = fingerprintAlgorithm;
            this.trustedFingerprint = trustedFingerprint;
        }

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            // Used only as a client, so client certificates are never checked here.
            throw new UnsupportedOperationException("Client trust is not used.");
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            untrustedChain = chain;

            try {
                // The following does not check the certname; that is left to
                // our hostname verifier.
                tm.checkServerTrusted(chain, authType);
            } catch (CertificateException ex) {
                String message = "Server certificate is untrusted";

                // A chain the platform rejects is accepted only when a non-blank pinned
                // fingerprint equals the chain fingerprint, ignoring case, so "AB:CD" matches
                // "ab:cd". Otherwise the platform's exception is rethrown.
                if (StringUtils.isBlank(trustedFingerprint)) {
                    logger.debug(message + " - no fingerprint is trusted");
                    throw ex;
                }

                CertificateChain certificateChain = new CertificateChain(chain);
                String fingerprint = certificateChain.getFingerprint(
                        this.fingerprintAlgorithm);
                if (StringUtils.isBlank(fingerprint)) {
                    logger.debug(message + " - failed to get fingerprint");
                    throw ex;
                }

                if (!StringUtils.equalsIgnoreCase(trustedFingerprint, fingerprint)) {
                    logger.debug(message + " - fingerprint is different to trusted fingerprint");
                    logger.debug(fingerprint + " (server)");
                    logger.debug(trustedFingerprint + " (trusted)");
                    throw ex;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException("Accepted issuers are not used.");
        }
    }

    /**
     * We do our own verification in the HTTPS connection, but the hostname verification
     * still occurs.  This verifier uses the platform's hostname verification, and also
     * accepts a server whose certificate matches the trusted fingerprint.  See
     * PinningTrustManager for logic in establishing trust where the certificates can't be
     * validated against a chain.
     */
    private static class ServerHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        private final String fingerprintAlgorithm;
        private final String trustedFingerprint;

        private ServerHostnameVerifier(String fingerprintAlgorithm, String trustedFingerprint) {
            this.fingerprintAlgorithm = fingerprintAlgorithm;
            this.trustedFingerprint = trustedFingerprint;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The platform's hostname check comes first. The fingerprint is only a fallback.
            if (defaultVerifier.verify(hostname, session)) {
                return true;
            }

            if (StringUtils.isBlank(trustedFingerprint)) {
                return false;
            }

            try {
                java.security.cert.Certificate[] peerCertificates = session.getPeerCertificates();
                X509Certificate[] chain = new X509Certificate[peerCertificates.length];
                for (int i = 0; i < peerCertificates.length; i++) {
                    // A chain containing any certificate that is not X.509 is rejected.
                    if (!(peerCertificates[i] instanceof X509Certificate)) {
                        return false;
                    }
                    chain[i] = (X509Certificate) peerCertificates[i];
                }

                String fingerprint = new CertificateChain(chain).getFingerprint(fingerprintAlgorithm);
                // A blank computed fingerprint never matches, even against a blank pin.
                return !StringUtils.isBlank(fingerprint)
                        && StringUtils.equalsIgnoreCase(trustedFingerprint, fingerprint);
            } catch (Exception e) {
                logger.debug("Unable to verify server hostname", e);
                return false;
            }
        }
    }

    /**
     * Holds the SSL settings so that every client it creates uses the same protocol and pin.
     */
    private static class BinaryRPCHttpsConnectionClientFactory implements ServerConnection.ConnectionClientFactory {
        private final String sslProtocol;
        private final String fingerprintAlgorithm;
        private final String trustedFingerprint;

        private BinaryRPCHttpsConnectionClientFactory(String sslProtocol, String fingerprintAlgorithm, String trustedFingerprint) {
            this.sslProtocol = sslProtocol;
            this.fingerprintAlgorithm = fingerprintAlgorithm;
            this.trustedFingerprint = trustedFingerprint;
        }

        @Override
        public ConnectionClient create(String host, int port) throws IOException {
            return new BinaryRPCHttpsConnectionClient(host, port, sslProtocol, fingerprintAlgorithm, trustedFingerprint);
        }
    }
}
