package com.brarorex.device.scan;

/**
 * The display methods correspond to stages of a scan job, from login through scanning, upload,
 * errors and cancellation.
 */
public interface ScanJobLifecycleView {
    void showProgressSpinnerScreen();

    void hideProgressSpinnerScreen();

    void displayPostLoginScreen();

    void displayScanProgress();

    void displayScanPrompt(PausedJobState pausedJobState);

    void displayUploadProgress();

    void displayScanComplete();

    void displayPageCount(int pageCount);

    void displayInsufficientCreditToStartScan();

    void displayErrorAndShowScanDetails(String message);

    void displayErrorPreventingScanStart(String message);

    void displayCancelProgress();

    /**
     * @return - true if the user should be prompted to request more pages for this scan job.
     */
    boolean shouldPromptForMorePages();

    void goBackToStartingPoint(boolean goingToScan);

    void displayNoManualOptionsToPauseScan();

    void focusOnField(String fieldId);
}
