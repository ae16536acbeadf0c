/*
 * Computes a hex fingerprint of a server's X.509 chain and logs the chain's details. The
 * certificates may arrive in any order, so getSubjectCertificate links them by issuer and subject
 * names to find the certificate at the leaf end. getFingerprint hashes that certificate, or the
 * only one, with a MessageDigest algorithm named by the caller. encodeHex then turns the digest
 * into lowercase hex pairs separated by spaces. A null or empty array yields an empty fingerprint
 * rather than an error.
 */
package com.brarorex.device.network;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateChain {

    private static final Logger logger = LoggerFactory.getLogger(CertificateChain.class);

    private final X509Certificate[] certificates;

    public CertificateChain(X509Certificate[] certs) {
        certificates = certs;
    }

    /**
     * With several certificates the ordered leaf is hashed, and with one it is hashed directly.
     * Returns an empty string for a null or empty chain and also when hashing fails, so callers
     * must treat a blank result as failure.
     */
    public String getFingerprint(String hashAlgorithm) {
        if (certificates == null || certificates.length <= 0) {
            return "";
        }
        return getFingerprint(hashAlgorithm,
                (certificates.length > 1) ? getSubjectCertificate() : certificates[0]);
    }

    public X509Certificate getSubjectCertificate() {
        if (certificates == null || certificates.length < 1) {
            logger.error("Unable to get certificate from empty certificate chain.");
            throw new IllegalArgumentException("Unable to get certificate from empty certificate chain.");
        }

        List<X509Certificate> unorderedCerts = new ArrayList<>();
        unorderedCerts.addAll(Arrays.asList(certificates));
        X509Certificate subject = unorderedCerts.remove(0);
        LinkedList<X509Certificate> orderedCerts = new LinkedList<>();
        orderedCerts.add(subject);

        Principal head = subject.getIssuerDN();
        Principal tail = subject.getSubjectDN();
        while (!unorderedCerts.isEmpty()) {
            boolean allOrdered = true;
            List<X509Certificate> fixing = new ArrayList<>();
            fixing.addAll(unorderedCerts);
            // Iterates over a copy so that removing matched certificates from unorderedCerts does
            // not disturb this loop. A certificate matched early in a pass can let a later one
            // match in the same pass.
            for (X509Certificate certificate : fixing) {
                if (certificate.getIssuerDN().equals(tail)) {
                    orderedCerts.addFirst(certificate);
                    tail = certificate.getSubjectDN();
                    unorderedCerts.remove(certificate);
                    allOrdered = false;
                } else if (certificate.getSubjectDN().equals(head)) {
                    orderedCerts.addLast(certificate);
                    head = certificate.getIssuerDN();
                    unorderedCerts.remove(certificate);
                    allOrdered = false;
                }
            }
            // A full pass with no match means the rest cannot be linked. They are dropped and the
            // leaf of the linked part is still returned. Every pass either removes a certificate
            // or ends here, so the loop always terminates.
            if (allOrdered) {
                logger.error("Broken certificate chain");
                break;
            }
        }

        return orderedCerts.getFirst();
    }

    /**
     * Logs each certificate at debug level, numbered from 1 in array order, together with its
     * fingerprint in the given algorithm.
     */
    public void dumpCertificates(String hashAlgorithm) {
        if (certificates != null) {
            logger.debug("Server sent {} certificate(s)", certificates.length);
            for (int i = 0; i < certificates.length; i++) {
                X509Certificate cert = certificates[i];
                logger.debug("{}  Subject    : {}", i + 1, cert.getSubjectDN());
                logger.debug("   Issuer     : {}", cert.getIssuerDN());
                logger.debug("   Valid from : {}", cert.getNotBefore());
                logger.debug("   Valid to   : {}", cert.getNotAfter());
                logger.debug("   Fingerprint: {}", getFingerprint(hashAlgorithm, cert));
            }
        } else {
            logger.debug("SSL server did not send a certificate chain");
        }
    }

    /**
     * Hashes the DER encoding of one certificate. An unknown algorithm or an encoding failure is
     * logged and yields an empty string instead of an exception.
     */
    private String getFingerprint(String hashAlgorithm, X509Certificate certificate) {
        String fingerprint = "";
        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            md.update(certificate.getEncoded());
            char[] chars = encodeHex(md.digest());
            fingerprint = String.valueOf(chars);
        } catch (GeneralSecurityException e) {
            logger.error("Unable to determine certificate fingerprint", e);
        }
        return fingerprint;
    }

    private static final char[] DIGITS = {
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    private char[] encodeHex(byte[] data) {
        // Example of the output size: a 20-byte digest gives 40 + 19 = 59 chars, with no space at
        // either end, and an empty digest gives an empty array.
        int index = 0;
        int len = data.length;

        // 2 chars per byte + n-1 separators in between
        char[] out = new char[len > 0 ? (len * 2 + len - 1) : 0];

        for (int i = 0; i < len; i++) {
            if (i > 0) {
                out[index++] = ' ';
            }
            // The mask drops the sign extension of a negative byte before shifting, so both
            // nibbles fall in 0 to 15. For example, 0xA3 gives upper 10 and lower 3, written as
            // "a3".
            int upper = (data[i] & 0xf0) >>> 4;
            int lower = data[i] & 0x0f;

            out[index++] = DIGITS[upper];
            out[index++] = DIGITS[lower];

        }
        return out;
    }
}
