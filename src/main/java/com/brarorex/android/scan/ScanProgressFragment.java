/*
 * Shows a running scan job: page count, status text, lock status, out-of-credit notice and
 * completion image. Status calls can come before onCreateView has created the views. In that case
 * each call stores what it needed: one InitialState (a later call replaces an earlier one), the
 * page count and the lock text id, and onCreateView replays them once the views exist. A back
 * press that the base class leaves unhandled updates the status and asks the parent to cancel the
 * job.
 */
package com.brarorex.android.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.tracking.JobProgressView;
import com.brarorex.android.view.ColorHelper;
import com.brarorex.device.controller.Controller;

public class ScanProgressFragment extends InnerScanFragment implements JobProgressView {
    /**
     * Only the most recent pending status is kept, so for example a stored CANCELING is replaced
     * by a later SCAN_COMPLETE.
     */
    private InitialState initialState;
    private int pageCount;
    private Integer lockStatusTextId;
    private TextView numPagesScannedLabel;
    private TextView jobStatus;
    private TextView lockStatus;
    private View scanCompleteImage;
    private View outOfCreditText;
    private ProgressBar scanProgressSpinner;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_scan_progress, container, false);

        jobStatus = rootView.findViewById(R.id.jobStatus);
        numPagesScannedLabel = rootView.findViewById(R.id.numPagesScannedLabel);
        lockStatus = rootView.findViewById(R.id.lockStatus);
        outOfCreditText = rootView.findViewById(R.id.outOfCreditText);
        scanProgressSpinner = rootView.findViewById(R.id.scanningInProgressSpinner);
        scanCompleteImage = rootView.findViewById(R.id.scanningCompleteImage);

        // Replays state stored before the views existed; the page count is always applied, and
        // zero shows an empty label.
        if (lockStatusTextId != null) {
            displayLockStatus(lockStatusTextId);
        }

        if (initialState != null) {
            displayInitialState();
        }

        setPageCountText(pageCount);

        ColorHelper.applyColor(scanProgressSpinner.getIndeterminateDrawable(),
                ColorHelper.getAccentColor(getContext()));

        return rootView;
    }

    @Override
    public boolean isAnimationRequired() {
        return false;
    }

    public void onPageScanned(int pageCount) {
        // The count is stored even when there is no view yet, so onCreateView can show it later.
        runOnUiThread(() -> {
            this.pageCount = pageCount;
            if (numPagesScannedLabel != null) {
                setPageCountText(pageCount);
            }
        });
    }

    @Override
    public void displayLockStatus(int messageTextId) {
        if (lockStatus != null) {
            // The text shown is chosen by getLockStatusText from whether a logout is in progress,
            // and that same choice is stored when the view is not yet created.
            String statusMsg = getString(getLockStatusText());

            logger.debug("Updating lock status to: {}", statusMsg);

            lockStatus.setVisibility(View.VISIBLE);
            lockStatus.setText(statusMsg);
        } else {
            lockStatusTextId = getLockStatusText();
        }
    }

    @Override
    public void displayOutOfCredit() {
        if (outOfCreditText != null) {
            logger.debug("Displaying out of credit message");
            outOfCreditText.setVisibility(View.VISIBLE);
            // Running out of credit also switches the status to cancelling and hides the page
            // count.
            displayCancelProgress();
        } else {
            initialState = InitialState.OUT_OF_CREDIT;
        }
    }

    public void displayCancelProgress() {
        runOnUiThread(() -> {
            if (jobStatus != null) {
                logger.debug("Displaying cancel progress");
                jobStatus.setText(R.string.scanCanceling);
                // GONE removes the label's layout space, while the upload and complete states use
                // INVISIBLE, which keeps it.
                numPagesScannedLabel.setVisibility(View.GONE);
            } else {
                initialState = InitialState.CANCELING;
            }
        });
    }

    public void displayUploadProgress() {
        runOnUiThread(() -> {
            if (jobStatus != null) {
                logger.debug("Displaying upload progress");
                jobStatus.setText(R.string.sending);
                numPagesScannedLabel.setVisibility(View.INVISIBLE);
            } else {
                initialState = InitialState.UPLOADING;
            }
        });
    }

    public void displayScanComplete() {
        runOnUiThread(() -> {
            if (jobStatus != null) {
                logger.debug("Displaying scan complete");
                // Once the scan is complete, back presses are ignored from then on, so a finished
                // job cannot be cancelled.
                setIgnoreBackPressEvent(true);
                jobStatus.setText(R.string.scanComplete);
                scanProgressSpinner.setVisibility(View.GONE);
                scanCompleteImage.setVisibility(View.VISIBLE);
                numPagesScannedLabel.setVisibility(View.INVISIBLE);
            } else {
                initialState = InitialState.SCAN_COMPLETE;
            }
        });
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected boolean onBackPressed() {
        if (!super.onBackPressed()) {
            logger.debug("Cancelling scan job from back pressed action");
            // Further presses are ignored before the cancel starts, so a second press does not
            // cancel again.
            setIgnoreBackPressEvent(true);
            cancelScan();
        }

        return true;
    }

    private void setPageCountText(int pageCount) {
        logger.debug("Updating page count to {}", pageCount);
        // Only a count above zero gets text; for example 3 becomes the plural numPagesScanned
        // string formatted with 3.
        String pagesText = pageCount > 0 ?
                getResources().getQuantityString(R.plurals.numPagesScanned, pageCount, pageCount) :
                "";
        numPagesScannedLabel.setText(pagesText);
    }

    private void displayInitialState() {
        // Calls the normal display method again; the views now exist, so it updates them instead
        // of storing the state again.
        switch (initialState) {
            case OUT_OF_CREDIT:
                displayOutOfCredit();
                break;
            case SCAN_COMPLETE:
                displayScanComplete();
                break;
            case CANCELING:
                displayCancelProgress();
                break;
            case UPLOADING:
                displayUploadProgress();
                break;
            default:
                logger.error("Unknown initial state: {}",initialState);
        }
    }

    private int getLockStatusText() {
        return Controller.getInstance().isLogoutInProgress() ? R.string.scanLogoutPending : R.string.wait;
    }

    private void cancelScan() {
        // The status changes to cancelling first, then the parent cancels the job.
        displayCancelProgress();
        parent.cancelScan();
    }

    private enum InitialState {
        OUT_OF_CREDIT,
        SCAN_COMPLETE,
        CANCELING,
        UPLOADING
    }
}
