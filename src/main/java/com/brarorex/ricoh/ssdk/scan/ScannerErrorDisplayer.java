/*
 * Keeps one system alert dialog in step with the scanner's error by showing it, updating its text
 * or hiding it. The last state and first reason are remembered, so a repeat of the same error is
 * ignored and a changed error updates an open dialog instead of opening another. A dialog opens
 * only while the app is in the foreground; if it could not open, displayCurrentError can show the
 * remembered error later. Every non-private method is synchronized on the instance, so the
 * remembered strings and the displayed flag always change together.
 */
package com.brarorex.ricoh.ssdk.scan;

import android.content.Context;

import com.brarorex.android.common.ApplicationEventHandler;
import com.brarorex.ricoh.ssdk.SystemAlertDialog;

import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerState;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerStateReasons;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScannerErrorDisplayer {

    private static final Logger logger = LoggerFactory.getLogger(ScannerErrorDisplayer.class);

    private final Context context;
    /**
     * True only while a dialog opened here is taken to be on screen. It decides between update and
     * display, and whether hide has to close anything.
     */
    private boolean errorDisplayed = false;
    /**
     * Null means nothing is remembered (the start, or after hide). An empty string means the
     * attribute was absent in the last report.
     */
    private String displayedErrorState;
    private String displayedErrorReason;

    ScannerErrorDisplayer(Context context) {
        this.context = context;
    }

    synchronized void display(ScannerState scannerState, ScannerStateReasons scannerStateReasons) {
        // A missing state becomes "" rather than null, so the first report after hide never
        // matches the cleared nulls. For example, after hide, display(null, null) compares "" with
        // null, finds them unequal, and shows the dialog.
        String state = scannerState != null ? scannerState.toString(): "";
        String reason = getStateReason(scannerStateReasons);
        if (StringUtils.equals(displayedErrorState, state) && StringUtils.equals(displayedErrorReason, reason)) {
            logger.debug("Ignoring error {} - {} as it is already displayed", state, reason);
        } else {
            // Remembered even if the dialog cannot open in the background. A repeat of the same
            // error is then ignored until displayCurrentError shows it.
            displayedErrorState = state;
            displayedErrorReason = reason;

            if (errorDisplayed) {
                updateErrorDialog(state, reason);
            } else {
                // Stores whether the dialog really opened. If it did not, the next different error
                // tries to display again rather than update.
                errorDisplayed = displayErrorDialog(context, state, reason);
            }
        }

    }

    synchronized void displayCurrentError() {
        // After hide both strings are null, so there is nothing to re-show.
        if (displayedErrorState == null || displayedErrorReason == null) {
            logger.warn("No error exists to display");
        } else {
            errorDisplayed = displayErrorDialog(context, displayedErrorState, displayedErrorReason);
        }
    }


    /**
     * The remembered error is cleared even when no dialog is open, so the next error is always
     * treated as new.
     */
    synchronized void hide() {
        if (errorDisplayed) {
            logger.debug("Hiding error");
            SystemAlertDialog.hide(context);
        }
        logger.debug("Clearing error state");
        errorDisplayed = false;
        displayedErrorState = null;
        displayedErrorReason = null;
    }

    private boolean displayErrorDialog(Context context, String errorState, String errorReason) {
        boolean result;

        if (ApplicationEventHandler.isRunningInForeground()) {
            logger.debug("Displaying error: {} - {}", errorState, errorReason);
            SystemAlertDialog.display(context, SystemAlertDialog.AppType.SCANNER, errorState, errorReason);
            result = true;
        } else {
            logger.debug("Application is currently in background. Not display error: {} - {}", errorState, errorReason);
            result = false;
        }
        return result;
    }

    private void updateErrorDialog(String errorState, String errorReason) {
        logger.debug("Updating error to: {} - {}", errorState, errorReason);
        SystemAlertDialog.update(context, SystemAlertDialog.AppType.SCANNER, errorState, errorReason);
    }

    /**
     * Only the first element of the reasons collection is used, in whatever order it iterates. A
     * null or empty set gives "".
     */
    private String getStateReason(ScannerStateReasons scannerStateReasons) {
        String reason = "";

        if (scannerStateReasons != null) {
            Object[] reasons = scannerStateReasons.getReasons().toArray();
            if (reasons.length > 0) {
                reason = reasons[0].toString();
            }
        }

        return reason;
    }
}
