/*
 * Turns a connection exception into a pair of a description from resources and a detail message,
 * for display. SSL failures get one of two descriptions, depending on whether a certificate that
 * is not yet valid appears in their cause chain. HTTP response errors and all other exceptions
 * each get their own description.
 */
package com.brarorex.android.pmitc;

import android.content.Context;
import android.util.Pair;

import com.brarorex.android.R;
import com.brarorex.device.network.HttpResponseException;

import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

public class ConnectionErrorMessage {
    static Pair<String, String> getErrorMessage(Exception exception, Context context) {
        String errorDescription;
        String errorMessage;
        if (exception instanceof SSLException) {
            if (isCausedByCertificateNotYetValid(exception)) {
                errorDescription = context.getString(R.string.pmitcNetworkErrorSSLCertDescription);
            } else {
                errorDescription = context.getString(R.string.pmitcNetworkErrorSSLDescription);
            }
            // Only the SSL case adds a prefix; the other cases pass the exception message through
            // unchanged.
            errorMessage = "Unable to make a secure connection. " + exception.getMessage();
        } else if (exception instanceof HttpResponseException) {
            errorDescription = context.getString(R.string.pmitcBadHttpResponseDescription);
            errorMessage = exception.getMessage();
        } else {
            errorDescription = context.getString(R.string.pmitcNetworkErrorDescription);
            errorMessage = exception.getMessage();
        }

        return Pair.create(errorDescription, errorMessage);
    }

    private static boolean isCausedByCertificateNotYetValid(Throwable throwable) {
        // Walks the cause chain recursively and skips the exception passed in. For an SSLException
        // caused by a CertificateException, which is in turn caused by a
        // CertificateNotYetValidException, the first level recurses and the second level returns
        // true.
        if (throwable.getCause() != null) {
            if (throwable.getCause() instanceof CertificateNotYetValidException) {
                return true;
            } else {
                return isCausedByCertificateNotYetValid(throwable.getCause());
            }
        } else {
            return false;
        }
    }
}
