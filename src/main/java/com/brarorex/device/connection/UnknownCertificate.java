package com.brarorex.device.connection;

import com.brarorex.device.network.CertificateChain;
import com.brarorex.device.network.ConnectionCertificateException;

import java.security.cert.X509Certificate;

/**
 * Class that represents an unknown server certificate.
 */
public class UnknownCertificate {

    /** Hostname of the server that presented the certificate. */
    private final String hostname;

    /** Port of the server that presented the certificate. */
    private final int port;

    /** Interface to certificate chain details. */
    private final CertificateChain certificateChain;

    /**
     * Constructor.
     * 
     * @param ex Certificate exception.
     */
    UnknownCertificate(ConnectionCertificateException ex) {
        // Hostname and port are stored as read when this object is constructed. The chain is built
        // from the exception's certificates.
        hostname = ex.getHostname();
        port = ex.getPort();
        certificateChain = new CertificateChain(ex.getCertificates());
    }

    /**
     * @return the server hostname.
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * @return the server port.
     */
    public int getPort() {
        return port;
    }

    /**
     * @param algorithm String
     * @return the certificate fingerprint for the given algorithm.
     */
    public String getFingerprint(String algorithm) {
        return certificateChain.getFingerprint(algorithm);
    }

    /**
     * @return the subject X509 certificate from the chain.
     */
    public X509Certificate getSubjectCertificate() {
        return certificateChain.getSubjectCertificate();
    }

    /**
     * Package-private. The connector calls this with "SHA1" to log the chain before it picks which
     * certificate error to show.
     */
    void dumpCertificates(String algorithm) {
        certificateChain.dumpCertificates(algorithm);
    }
}
