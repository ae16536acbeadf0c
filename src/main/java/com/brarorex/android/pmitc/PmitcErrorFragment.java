/*
 * Shows a network error screen for a failed connection and dismisses itself after ten seconds.
 * onCreateView picks the description from the exception passed under ERROR_DETAILS_ARG. An SSL
 * failure whose cause chain holds a not-yet-valid certificate gets its own text, other SSL
 * failures get a general secure-connection text, and anything else gets a reachability text.
 * onCreate schedules the timeout on a Handler, and onDestroy clears it so it cannot fire after the
 * fragment is destroyed.
 */
package com.brarorex.android.pmitc;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.TopLevelFragment;

import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

public class PmitcErrorFragment extends TopLevelFragment {

    public static final String ERROR_DETAILS_ARG = "ERROR_DETAILS";
    private static final int TIMEOUT_MS = 10000;

    private Handler autoDismissHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pmitc_error, container, false);

        TextView errorTitle = rootView.findViewById(R.id.errorTitle);
        errorTitle.setText(getString(R.string.pmitcNetworkError));
        TextView errorDescription = rootView.findViewById(R.id.errorDescription);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments or no stored exception, the description and details views keep
            // their inflated content; a stored value that is not an Exception would throw
            // ClassCastException on this cast.
            Exception error = (Exception)arguments.getSerializable(ERROR_DETAILS_ARG);
            if (error != null) {
                String errorDetails;
                if (error instanceof SSLException) {
                    logger.error("Unable to make a secure connection", error);
                    if (isCausedByCertificateNotYetValid(error)) {
                        errorDescription.setText(getString(R.string.pmitcNetworkErrorSSLCertDescription));
                    } else {
                        errorDescription.setText(getString(R.string.pmitcNetworkErrorSSLDescription));
                    }
                    // For example, an SSLException with message "handshake failed" shows "Unable
                    // to make a secure connection. handshake failed".
                    errorDetails = "Unable to make a secure connection. " + error.getMessage();
                } else {
                    logger.error("Unable to reach host", error);
                    errorDescription.setText(getString(R.string.pmitcNetworkErrorDescription));
                    errorDetails = error.getMessage();
                }

                TextView errorDetailsView = rootView.findViewById(R.id.errorDetails);
                errorDetailsView.setText(errorDetails);
            }
        }

        return rootView;
    }

    /**
     * Checks each cause down the chain, but never the exception passed in itself, and returns
     * false once a throwable has no cause.
     */
    private boolean isCausedByCertificateNotYetValid(Throwable exception) {
        if (exception.getCause() != null) {
            if (exception.getCause() instanceof CertificateNotYetValidException) {
                return true;
            } else {
                return isCausedByCertificateNotYetValid(exception.getCause());
            }
        }
        return false;
    }

    private void onTimeout() {
        // Clears pending callbacks first, then pops the back stack only if isActiveFragment
        // reports true, so a timeout does nothing once another screen is active.
        autoDismissHandler.removeCallbacksAndMessages(null);
        if (isActiveFragment()) {
            popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made with no arguments binds to the current thread's Looper, so onTimeout runs
        // on the thread that called onCreate.
        autoDismissHandler = new Handler();
        autoDismissHandler.postDelayed(this::onTimeout, TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        autoDismissHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean isToolbarVisible() {
        return false;
    }

    @Override
    protected boolean shouldSkipBackStack() {
        return false;
    }
}
