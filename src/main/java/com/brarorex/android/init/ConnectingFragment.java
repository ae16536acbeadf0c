package com.brarorex.android.init;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.connection.UnknownCertificate;
import com.brarorex.device.controller.Controller;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts connecting to the server as soon as the view is created. The connection task reports back
 * through the public methods, and most of them post to the UI thread.
 */
public class ConnectingFragment extends TopLevelFragment {

    public static final String AUTO_SHOW_CERT_APPROVAL_ARG = "autoShowCertApproval";

    private TextView progressText;
    private View loadingSpinner;
    private View title;
    private View retryButton;
    private View manageConnectionButton;
    private TextView retryingText;
    private UnknownCertificate unknownCertificate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_connecting, container, false);

        progressText = (TextView)view.findViewById(R.id.progressText);
        loadingSpinner = view.findViewById(R.id.loadingSpinner);
        title = view.findViewById(R.id.connectingTitle);
        retryButton = view.findViewById(R.id.retryButton);
        manageConnectionButton = view.findViewById(R.id.manageConnectionButton);
        retryingText = (TextView)view.findViewById(R.id.retryingText);

        addManageConnectionButtonListener();
        addRetryButtonListener();

        connectToServer();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel connection attempts if the view is destroyed
        asyncTasksToCancel.cancel();
    }

    @Override
    public boolean shouldShowConfigButton() {
        AppMode appMode = Controller.getInstance().getAppMode();
        // The config button is offered only in MF mode.
        return appMode == AppMode.MF;
    }

    /**
     * Touches views directly, unlike the other public updates, so it must be called on the UI
     * thread.
     */
    public void displayProgress(final String stepText) {
        // Only update the text when it changes
        if(!StringUtils.equals(stepText, progressText.getText())) {
            progressText.setText(stepText);
        }
    }

    public void showRetry() {
        runOnUiThread(() -> {
            loadingSpinner.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            // INVISIBLE keeps the text's layout space, so the retry button does not shift
            // position.
            retryingText.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Put the fragment in its initial state by showing the loading spinner and the 'Connecting' title and hiding the
     * retry button
     */
    private void showInitialState() {
        loadingSpinner.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        retryingText.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * The server presented an unknown certificate.  Determine whether to show the certificate approval
     * screen or to display a manual certificate approval option.
     *
     * @param unknownCertificate    The unknown certificate received from the server
     */
    public void showUnknownCertificateError(final UnknownCertificate unknownCertificate) {

        // Stored before posting so the manage connection button can open the approval screen
        // later.
        this.unknownCertificate = unknownCertificate;

        runOnUiThread(() -> {
            // Requirements for auto certificate approval:
            // 1. User is admin
            // 2. Auto-show is enabled in the arguments
            if (Controller.getInstance().isUserAdmin() && isAutoShowCertificateApprovalEnabled()) {
                showCertificateApprovalScreen(unknownCertificate);
            } else {
                displayManageConnectionOption();
            }
        });
    }

    public void updateRetryCount(final int retryCount) {
        runOnUiThread(() -> {
            retryingText.setText(getString(R.string.retryingConnection, retryCount));
            retryingText.setVisibility(View.VISIBLE);
        });
    }

    public void hideRetryingText() {
        runOnUiThread(() -> retryingText.setVisibility(View.INVISIBLE));
    }

    /**
     * The certificate approval screen passes false here, so reconnecting from it does not reopen
     * that screen automatically.
     */
    private boolean isAutoShowCertificateApprovalEnabled() {

        boolean autoShowEnabled = true;

        Bundle arguments = getArguments();

        // Defaults to enabled if the argument is missing
        if (arguments != null && arguments.containsKey(AUTO_SHOW_CERT_APPROVAL_ARG)) {
            autoShowEnabled = arguments.getBoolean(AUTO_SHOW_CERT_APPROVAL_ARG);
        }

        return autoShowEnabled;
    }

    /**
     * Display a button that the user can tap to manage the server connection
     */
    private void displayManageConnectionOption() {
        displayProgress(getString(R.string.secureConnectionError));
        manageConnectionButton.setVisibility(View.VISIBLE);
    }

    private void addRetryButtonListener() {
        retryButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                // Restores the spinner, then starts a new task that is also registered for
                // cancellation.
                showInitialState();
                connectToServer();
            }
        });
    }

    private void addManageConnectionButtonListener() {
        manageConnectionButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                // displayManageConnectionOption, which shows this button, runs only after
                // unknownCertificate has been stored.
                showCertificateApprovalScreen(unknownCertificate);
            }
        });
    }

    /**
     * Show the certificate approval screen using details extracted from the provided UnknownCertificate
     *
     * @param unknownCertificate    The unknown certificate to show for approval
     */
    private void showCertificateApprovalScreen(final UnknownCertificate unknownCertificate) {
        // The bundle is built now, but the fragment switch waits until the activity is in the
        // foreground.
        final Bundle args = CertificateApprovalFragment.createArgumentBundle(unknownCertificate);
        runWhenInForeground(() -> {
            CertificateApprovalFragment certificateApprovalFragment = new CertificateApprovalFragment();
            certificateApprovalFragment.setArguments(args);

            showFragment(certificateApprovalFragment);
        });
    }

    private void connectToServer() {
        ServerConnectionTask connectionTask = new ServerConnectionTask(this);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Registered so onDestroyView cancels it when the view goes away.
        addAsyncTaskToCancelOnDestroy(connectionTask);
    }

    @Override
    public boolean shouldShowAppVersion() {
        return true;
    }

}
