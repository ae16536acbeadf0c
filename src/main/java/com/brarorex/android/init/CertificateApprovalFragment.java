/*
 * Presents an unknown server certificate and lets an admin trust it by storing its fingerprint.
 * createArgumentBundle flattens an UnknownCertificate into a Bundle, and readArguments rebuilds
 * the fields from it. onCreateView fills the views and wires the buttons, then onResume hides the
 * form unless the user is an admin. Accept, cancel and back all end in a new ConnectingFragment
 * with certificate auto-show turned off. The connection is therefore retried without this screen
 * reopening by itself.
 */
package com.brarorex.android.init;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.ToastWrapper;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.connection.UnknownCertificate;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

public class CertificateApprovalFragment extends TopLevelFragment {

    /**
     * The same keys are written by createArgumentBundle and read by readArguments, so renaming one
     * side breaks readArguments and makes onCreateView throw.
     */
    private static final String ARG_HOSTNAME = "ARG_HOSTNAME";
    private static final String ARG_PORT = "ARG_PORT";
    private static final String ARG_FINGERPRINT = "ARG_FINGERPRINT";
    private static final String ARG_SUBJECT = "ARG_SUBJECT";
    private static final String ARG_ISSUER = "ARG_ISSUER";
    private static final String ARG_VALID_FROM = "ARG_VALID_FROM";
    private static final String ARG_VALID_TO = "ARG_VALID_TO";

    /* data */
    private String hostname;
    /**
     * Left at -1 by readArguments when the argument is absent.
     */
    private int port;
    private String fingerprint;
    private String subject;
    private String issuer;
    private Date validFrom;
    private Date validTo;

    /* UI */
    private View certificateApprovalForm;
    private TextView certificateChangedTitle;
    private TextView moreDetailsButton;
    private TextView cancelButton;
    private View acceptCertificateButton;
    private TextView fingerprintText;
    private TextView subjectText;
    private TextView issuerText;
    private TextView validFromText;
    private TextView validToText;
    private View subjectLine;
    private View issuerLine;
    private View validFromLine;
    private View validToLine;
    private View notAuthenticatedAsAdminView;

    /**
     * Starts false, and onCreateView also hides the details, so a new view always opens collapsed.
     */
    private boolean showingDetails;

    /**
     * Must run before any of the UI fields are used, which is why onCreateView calls it first.
     */
    private void assignSubViews(View view) {
        certificateChangedTitle = (TextView)view.findViewById(R.id.certificateChangedTitle);
        moreDetailsButton = (TextView)view.findViewById(R.id.moreDetailsButton);
        cancelButton = (TextView)view.findViewById(R.id.cancelButton);
        acceptCertificateButton = view.findViewById(R.id.acceptCertificateButton);

        fingerprintText = (TextView)view.findViewById(R.id.fingerprintText);
        subjectText = (TextView)view.findViewById(R.id.subjectText);
        issuerText = (TextView)view.findViewById(R.id.issuerText);
        validFromText = (TextView)view.findViewById(R.id.validFromText);
        validToText = (TextView)view.findViewById(R.id.validToText);

        subjectLine = view.findViewById(R.id.subjectLine);
        issuerLine = view.findViewById(R.id.issuerLine);
        validFromLine = view.findViewById(R.id.validFromLine);
        validToLine = view.findViewById(R.id.validToLine);

        notAuthenticatedAsAdminView = view.findViewById(R.id.notAuthenticatedAsAdminView);
        certificateApprovalForm = view.findViewById(R.id.certificateApprovalForm);
    }

    /**
     * Create an argument bundle that contains the details required by this screen.  This bundle will be used as
     * arguments for the new CertificateApprovalFragment
     *
     * @param unknown               An unknown certificate
     * @return  A bundle containing the data extracted from the supplied unknown certificate
     */
    public static Bundle createArgumentBundle(UnknownCertificate unknown) {

        Bundle arguments = new Bundle();

        // The SHA1 fingerprint is the value the accept button stores as the trusted server
        // fingerprint.
        String fingerprint = unknown.getFingerprint("SHA1");
        X509Certificate subjectCertificate = unknown.getSubjectCertificate();

        arguments.putString(ARG_HOSTNAME, unknown.getHostname());
        arguments.putInt(ARG_PORT, unknown.getPort());
        arguments.putString(ARG_FINGERPRINT, fingerprint);
        arguments.putString(ARG_SUBJECT, subjectCertificate.getSubjectDN().getName());
        arguments.putString(ARG_ISSUER, subjectCertificate.getIssuerDN().getName());
        // Dates travel as epoch milliseconds because a Bundle stores longs. readArguments turns
        // them back into Date objects.
        arguments.putLong(ARG_VALID_FROM, subjectCertificate.getNotBefore().getTime());
        arguments.putLong(ARG_VALID_TO, subjectCertificate.getNotAfter().getTime());

        return arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_certificate_approval, container, false);

        assignSubViews(view);

        // Missing or incomplete arguments fail fast here, because the views below need every field
        // set.
        if (!readArguments()) {
            // It's a development error if this is thrown
            throw new IllegalArgumentException("Required arguments not provided");
        } else {
            // The string resource takes hostname and port as format arguments, so both appear in
            // the title.
            certificateChangedTitle.setText(getString(R.string.certificateChangedTitle, hostname, port));
            fingerprintText.setText(fingerprint);
            subjectText.setText(subject);
            issuerText.setText(issuer);

            // Uses the device's default locale with LONG date and LONG time styles.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            validFromText.setText(dateFormat.format(validFrom));
            validToText.setText(dateFormat.format(validTo));

            setDetailsVisibility(false);

            moreDetailsButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
                @Override
                public void onViewSingleClick(View v) {
                    // Each tap flips the flag, then updates the button label and the four detail
                    // rows to match.
                    showingDetails = !showingDetails;
                    setDetailsVisibility(showingDetails);
                }
            });

            cancelButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
                @Override
                public void onViewSingleClick(View v) {
                    // Cancel stores nothing; it only retries the connection, which meets the same
                    // certificate again.
                    attemptServerConnection();
                }
            });

            acceptCertificateButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
                @Override
                public void onViewSingleClick(View v) {
                    ConnectionConfig config = ConnectionConfig.getInstance();

                    // The fingerprint is set before save. A failed save only shows a toast, and
                    // the reconnect below runs either way.
                    config.setTrustedServerFingerprint(fingerprint);
                    if (!config.save()) {
                        ToastWrapper.show(getActivity(), R.string.configurationPersistFailed);
                    }

                    attemptServerConnection();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The admin check runs on every resume, not once at creation, so a change in admin status
        // shows when the screen comes back.
        displayApprovalFormIfAllowed();
    }

    /**
     * Reattempt the server connection.
     */
    private void attemptServerConnection() {
        Bundle args = new Bundle();
        // ConnectingFragment treats a missing flag as enabled. Setting false explicitly makes it
        // offer a manage-connection button instead of jumping straight back to this screen.
        args.putBoolean(ConnectingFragment.AUTO_SHOW_CERT_APPROVAL_ARG, false);

        ConnectingFragment connectingFragment = new ConnectingFragment();
        connectingFragment.setArguments(args);

        showFragment(connectingFragment);
    }

    /**
     * Determine whether the currently logged-in user has admin privileges and allow certificate approval to continue
     * if the user is an admin, display an error otherwise.
     */
    private void displayApprovalFormIfAllowed() {

        // Non-admins see only the error view. The form, including the accept button, is GONE.
        if (!Controller.getInstance().isUserAdmin()) {
            logger.debug("User is not an administrator");
            showAuthenticationError();
        } else {
            logger.debug("Logged-in user is admin, allowing access to certificate approval screen");
            showApprovalForm();
        }
    }

    /**
     * Display the approval form and hide any error messages
     */
    private void showApprovalForm() {
        certificateApprovalForm.setVisibility(View.VISIBLE);
        notAuthenticatedAsAdminView.setVisibility(View.GONE);
    }

    /**
     * Display an error indicating that the active user is not an administrator and prevent the certificate approval
     * form from being displayed.
     */
    private void showAuthenticationError() {
        certificateApprovalForm.setVisibility(View.GONE);
        notAuthenticatedAsAdminView.setVisibility(View.VISIBLE);
    }

    /**
     * Read all required data from the argument bundle.
     *
     * @return  true if all required data was provided, false otherwise
     */
    private boolean readArguments() {

        boolean successful = false;

        Bundle arguments = getArguments();
        if(arguments != null) {
            hostname = arguments.getString(ARG_HOSTNAME);
            // -1 marks a missing port, and the two dates below use the same marker.
            port = arguments.getInt(ARG_PORT, -1);
            fingerprint = arguments.getString(ARG_FINGERPRINT);
            subject = arguments.getString(ARG_SUBJECT);
            issuer = arguments.getString(ARG_ISSUER);

            long validFromMil = arguments.getLong(ARG_VALID_FROM, -1);
            long validToMil = arguments.getLong(ARG_VALID_TO, -1);

            // Dates are built only when all three numbers are present. Success also needs the four
            // strings to be non-null. Example: a bundle without ARG_FINGERPRINT returns false, and
            // onCreateView throws.
            if (port != -1 && validFromMil != -1 && validToMil != -1) {
                validFrom = new Date(validFromMil);
                validTo = new Date(validToMil);

                successful = hostname != null
                        && fingerprint != null
                        && subject != null
                        && issuer != null;
            }
        }

        return successful;
    }

    /**
     * Shows the additional certificate details if visible is true, hides the details otherwise
     *
     * @param visible   true indicates that the details should be shown, false indicates that the details should be
     *                  hidden
     */
    private void setDetailsVisibility(boolean visible) {
        // The label names the action the next tap performs: hide when shown, show when hidden.
        moreDetailsButton.setText(visible ? R.string.hideDetails : R.string.showDetails);

        int visibility = visible ? View.VISIBLE : View.GONE;
        subjectLine.setVisibility(visibility);
        issuerLine.setVisibility(visibility);
        validFromLine.setVisibility(visibility);
        validToLine.setVisibility(visibility);
    }

    @Override
    protected boolean onBackPressed() {
        // Back behaves like cancel. Returning true marks the press as handled.
        attemptServerConnection();
        return true;
    }

    @Override
    public boolean shouldShowAppVersion() {
        return true;
    }
}
