/*
 * Runs the linking screen, where the device can be linked either with a typed code or by
 * background polling, and where a QR code is fetched and shown. Three activities run side by side:
 * a LinkPollingTask, QR retrieval that may schedule its own refresh, and a three-minute inactivity
 * timeout that leaves the screen. The timeout and the QR refresh share inactivityHandler, so
 * onPause clears both and stops polling. onResume restarts them, fetching the QR code again if a
 * refresh was pending. Submitting a typed code stops polling and runs a LinkTask. On failure
 * polling restarts; on success cleanup runs before the completion screen is shown.
 */
package com.brarorex.android.pmitc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.IconEndEditText;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.DeviceName;
import com.brarorex.device.pmitc.linking.QrCode;

import org.apache.commons.lang3.StringUtils;

public class LinkingFragment extends TopLevelFragment {
    /**
     * 180 seconds; multiplying by the long MILLIS_PER_SECOND gives a delay of 180000 ms, computed
     * as a long.
     */
    private static final int SCREEN_TIMEOUT_SECS = 3 * 60;
    private static final long MILLIS_PER_SECOND = 1_000;

    /**
     * Null whenever no polling task is tracked; start and stop both check it, so this fragment
     * tracks at most one. A cancelled task is dropped from the field at once, even though its loop
     * may still be sleeping.
     */
    private LinkPollingTask linkPollingTask;
    private IconEndEditText linkingCode;
    private ImageView qrCode;
    private View qrCodeLoadingSpinner;

    private final Handler inactivityHandler = new Handler();

    private AlertDialog alertDialog = null;

    private final Runnable screenTimeoutRunnable = () -> onScreenTimeout();

    /**
     * Set when a refresh is scheduled and cleared when a fetch starts, so if onPause removes the
     * scheduled refresh, onResume knows to fetch at once.
     */
    private boolean qrRefreshPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset the linking state at the start of the linking process
        Controller.getInstance().getLinkingService().setInitialState();

        View view = inflater.inflate(R.layout.fragment_linking, container, false);

        qrCode = view.findViewById(R.id.qrCode);
        qrCodeLoadingSpinner = view.findViewById(R.id.qrCodeLoading);

        TextView linkingIntro = view.findViewById(R.id.linkingIntroduction);
        linkingIntro.setText(getString(R.string.linkingIntroduction, DeviceName.get()));

        linkingCode = view.findViewById(R.id.linkingCode);
        setLinkingCodeKeyboardListeners();

        linkingCode.setOnIconClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                submitLinkingCode();
            }
        });

        registerForKeyboardEvents();

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            // The header is made transparent while this screen is shown; cleanup sets it back with
            // null.
            mainActivity.updateHeaderColor(getResources().getColor(R.color.transparent));
        }

        return view;
    }

    private void submitLinkingCode() {
        resetScreenTimeout();
        hideKeyboard();
        // A blank code is rejected locally with the same error as a refused code, and no request
        // is sent.
        if (StringUtils.isBlank(linkingCode.getText().toString())) {
            onInvalidLinkingCode();
            return;
        }
        // We stop link polling as we will be attempting to link the device using the linking code specified
        stopLinkPolling();
        // Runs on the thread pool because the polling task loops until it is cancelled; on the
        // default serial executor it would hold back this task and the QR task.
        new LinkTask(LinkingFragment.this, linkingCode.getText().toString())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setLinkingCodeKeyboardListeners() {
        linkingCode.setOnEditorActionListener((v, actionId, event) -> {
            // IME actions arrive with a null event, while a hardware Enter key fires both a down
            // and an up event, so checking for ACTION_DOWN submits once per press. Returning true
            // consumes the action either way.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                submitLinkingCode();
            }
            return true;
        });

        // Taps and text changes count as activity and restart the three-minute timeout.
        linkingCode.setOnClickListener((v) -> resetScreenTimeout());
        linkingCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetScreenTimeout();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void showToast(String message) {
        Snackbar snackbar = Snackbar.make(getView(), message, 6000);
        snackbar.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        View sbv = snackbar.getView().findViewById(R.id.snackbar_text);

        // Set the text view's text alignment
        if (sbv != null && sbv instanceof TextView) {
            TextView textView = (TextView) sbv;
            // Gravity is API 1+ , Alignment is API 17+
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        snackbar.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        retrieveQrCode();
        startLinkPolling();
        startScreenTimeout();
    }

    private void resetScreenTimeout() {
        // Removing first keeps a single timeout pending; without it, each earlier post would still
        // fire three minutes after it was made.
        inactivityHandler.removeCallbacks(screenTimeoutRunnable);
        startScreenTimeout();
    }

    private void startScreenTimeout() {
        inactivityHandler.postDelayed(screenTimeoutRunnable, SCREEN_TIMEOUT_SECS * MILLIS_PER_SECOND);
    }

    private void onScreenTimeout(){
        // The Cancel button of the QR error dialog also uses this method to leave the screen.
        logger.debug("Screen timed out after {} seconds", SCREEN_TIMEOUT_SECS);
        hideKeyboard();
        LinkingFragment linkingFragment = this;
        runWhenInForeground(() -> linkingFragment.popBackStack());
    }

    private void startLinkPolling() {
        if (linkPollingTask == null) {
            linkPollingTask = new LinkPollingTask(this);
            // LinkPollingTask calls its listeners from its background thread, so the snackbar is
            // posted to the UI thread.
            linkPollingTask.addErrorListener(() -> runOnUiThread(() -> {
                showToast("Failed to link the device. Try again or use a unique linking code.");
            }));
            linkPollingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void stopLinkPolling() {
        if (linkPollingTask != null) {
            // cancel(false) does not interrupt the task; the task stops at its next cancellation
            // check.
            linkPollingTask.cancel(false);
            linkPollingTask = null;
        }
    }

    @Override
    protected boolean shouldShowAppVersion() {
        return true;
    }

    @Override
    protected boolean shouldSkipBackStack() {
        return false;
    }

    private void retrieveQrCode() {
        // Cleared here so that onResume does not repeat a refresh that has already started;
        // showQrCode sets it again if a further refresh is due.
        qrRefreshPending = false;
        qrCodeLoadingSpinner.setVisibility(View.VISIBLE);
        new RetrieveLinkingQrCodeTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onResume() {
        // Restarts the polling, timeout and QR refresh that onPause stopped.
        if (qrRefreshPending) {
            retrieveQrCode();
        }
        // On first display, onViewCreated has already started polling and posted a timeout. So
        // startLinkPolling finds a task already running, and the timeout is reset rather than
        // posted a second time.
        startLinkPolling();
        resetScreenTimeout();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        stopLinkPolling();
        // Clears the timeout and any scheduled QR refresh together, since both are on this
        // handler; qrRefreshPending keeps the refresh for onResume.
        inactivityHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void cleanup(){
        Controller.getInstance().getLinkingService().setInitialState();
        inactivityHandler.removeCallbacksAndMessages(null);
        stopLinkPolling();

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.updateHeaderColor(null);
        }
    }

    void onQrCodeRetrieved(QrCode qrCodeBytes) {
        qrCodeLoadingSpinner.setVisibility(View.GONE);
        showQrCode(qrCodeBytes);
    }

    private void showQrCode(QrCode qrCodeBytes) {
        byte[] imageBytes = qrCodeBytes.getImage();
        Bitmap theImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Drawable d = new BitmapDrawable(getResources(), theImage);
        qrCode.setImageDrawable(d);

        long refreshSeconds = qrCodeBytes.getRefreshSeconds();
        // A refresh interval of 30 seconds posts a new fetch after 30000 ms; zero or a negative
        // value leaves the image as it is.
        if (refreshSeconds > 0) {
            logger.debug("Refreshing QR code in {} seconds", refreshSeconds);
            LinkingFragment linkingFragment = this;
            qrRefreshPending = true;
            inactivityHandler.postDelayed(() -> linkingFragment.retrieveQrCode(), refreshSeconds * MILLIS_PER_SECOND);
        }
    }

    void onRetrievingQrCodeError() {
        qrCodeLoadingSpinner.setVisibility(View.GONE);
        // Kept in alertDialog so onPause can dismiss it. Cancel leaves the screen through
        // onScreenTimeout, and Retry fetches the code again.
        alertDialog = new PaperCutAlertDialogBuilder(getActivity())
                .setMessage("Error retrieving QR code")
                .setNegativeButton(getString(R.string.btnCancel), new OnDialogSingleClickListener() {
                    @Override
                    public void onDialogSingleClick(DialogInterface dialog, int which) {
                        onScreenTimeout();
                    }
                })
                .setPositiveButton(getString(R.string.btnRetry), new OnDialogSingleClickListener() {
                    @Override
                    public void onDialogSingleClick(DialogInterface dialog, int which) {
                        retrieveQrCode();
                    }
                })
                .show();
    }

    void onLinked() {
        // Cleanup runs first to stop polling and remove the timeout and the QR refresh, so none of
        // them acts after the screen switch.
        cleanup();

        MainActivity mainActivity = getMainActivity();

        if (mainActivity != null) {
            mainActivity.showLinkCompleteFragment(this);
        }
    }

    void onInvalidLinkingCode() {
            // Polling was stopped when the code was submitted, so it is restarted here. The null
            // guard makes this a no-op when polling is still running, as after a blank code.
            startLinkPolling();
            linkingCode.requestFocus();
            linkingCode.setError(getString(R.string.invalidLinkingCode));
    }

    @Override
    protected void onShowingKeyboard() {
        linkingCode.setError(null);
    }
}
