package com.brarorex.device.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the TLS protocol version supported on the Application Server.
 */
public class SslSupportVerifier {

    private static final Logger logger = LoggerFactory.getLogger(SslSupportVerifier.class);

    private SslSupportVerifier() {
    }

    /**
     * @param host                  The host ip address or name to connect to
     * @param port                  The port to connect to
     * @param requiredProtocol      The minimum required TLS protocol
     * @param timeout               The TCP socket connection timeout.
     * @return                      true if the server supports the minimum required TLS protocol,
     *                              otherwise false
     */
    public static boolean verify(String host, int port, final String requiredProtocol, int timeout) {
        // Every failure, including an unknown protocol name, becomes a ConnectionException. A
        // false result only ever means a plain HTTP reply.
        try {
            return checkSslConnection(host, port, requiredProtocol, timeout);
        } catch (Exception e) {
            throw new ConnectionException("Failed to connect to " + host + ":" + port + ".", e);
        }
    }

    private static boolean checkSslConnection(
            String host, int port, String requiredProtocol, int timeout) throws Exception {
        logger.debug("Connecting to {}:{}...", host, port);

        // The plain HTTP probe runs first. Any failure here is only logged, and the TLS attempt
        // still follows.
        try {
            try (Socket socket = connectWithTimeout(host, port, timeout)) {
                socket.setSoTimeout(timeout);
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));


                // A HEAD request asks for headers only. A TLS port will not answer it with an HTTP
                // status line.
                out.print("HEAD / HTTP/1.0\r\n");
                out.printf("Host: %s\r\n", host);
                out.print("\r\n");
                out.flush();

                // A plain HTTP answer means the port is not using TLS
                String responseLine = in.readLine();
                // A closed stream (null) or a non-HTTP reply falls through to the TLS check.
                if ((responseLine != null) && responseLine.startsWith("HTTP/")) {
                    return false;
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to connect to {}:{} over HTTP.", host, port, e);
        }
        // Certificates are not validated; the trust manager only records whether
        // the server presented one. No data is transmitted over the SSL connection.
        SSLContext context = SSLContext.getInstance(requiredProtocol);
        TrustCheckManager tm = new TrustCheckManager();
        context.init(null, new TrustManager[]{tm}, null); // Null uses default values
        // A fresh connection is needed because the probe's socket has already been closed and has
        // carried plain text.
        try (Socket socket = connectWithTimeout(host, port, timeout)) {
            // The connect timeout does not bound reads. Without this, a silent server would block
            // startHandshake indefinitely.
            socket.setSoTimeout(timeout);
            SSLSocketFactory sf = context.getSocketFactory();
            // With autoClose true, closing the SSL socket also closes the underlying socket.
            try (SSLSocket sslSocket = (SSLSocket) sf.createSocket(socket, host, port, true)) {
                logger.debug("Initiating handshake...");
                try {
                    // The handshake is expected to fail, because the trust manager refuses every
                    // certificate.
                    sslSocket.startHandshake();
                } catch (Exception e) {
                    // The handshake fails once the certificate is refused; only a
                    // failure without any certificate means the protocol is unsupported
                    if (!tm.certificateAvailable) {
                        throw new Exception("Unsupported server protocol!");
                    }
                }
            }
        }
        // Reached once a certificate was presented, which shows the protocol was negotiated.
        return true;
    }

    /**
     * Connects a socket to host:port with timeout milliseconds
     * @return Socket
     * @throws IOException
     */
    private static Socket connectWithTimeout(String host, int port, int timeout) throws IOException {
        // The host name is resolved here. An unresolved host makes connect throw.
        SocketAddress endpoint = new InetSocketAddress(host, port);
        Socket socket = new Socket();
        socket.connect(endpoint, timeout);
        return socket;
    }

    /**
     * Custom X509TrustManager that sets a flag when a certificate has been presented.
     * We never trust the server certificate, we are only checking the SSL protocol version.
     */
    private static class TrustCheckManager implements X509TrustManager {
        /**
         * Stays false unless a non-null certificate chain reaches checkServerTrusted.
         */
        public boolean certificateAvailable;

        @Override
        public void checkClientTrusted(X509Certificate[] xcs, String authType) {
            // We don't use client trust in the connection
            throw new UnsupportedOperationException("Client trust is not used.");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] xcs, String authType)
                throws CertificateException {
            // A null chain does not count as a presented certificate.
            if (xcs != null) {
                certificateAvailable = true;
            }
            // Refuse all server certificates
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No trusted issuers
            return new X509Certificate[0];
        }
    }
}
