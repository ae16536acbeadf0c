package com.brarorex.android.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to automatically dismiss the a dialog when a timeout reaches. This can only be used
 * for dialogs that have been created with an AlertDialog.Builder.
 */
public class DialogDisplayer {

    private static final Logger logger = LoggerFactory.getLogger(DialogDisplayer.class);

    /**
     * An unanswered dialog is cancelled after 30 seconds.
     */
    private static final int AUTO_DISMISS_TIMEOUT_MS = 30000;
    /**
     * The no-arg Handler binds to the creating thread's Looper. It only ever holds auto-dismiss
     * runnables, so clearing it with null cancels just those.
     */
    private final Handler handler = new Handler();
    private AlertDialog currentDisplayedDialog;

    public void show(AlertDialog dialog) {
        // Only one dialog is tracked at a time. Any dialog still showing is closed and its timeout
        // cancelled first.
        dismissCurrentDialog();
        dialog.setOnDismissListener(createOnDismissListener());
        dialog.setOnShowListener(createOnShowListener());
        dialog.show();
    }

    public void dismissCurrentDialog() {
        Dialog dialogToDismiss = currentDisplayedDialog;
        currentDisplayedDialog = null; //the AlertDialog.dismiss() call will trigger the onDismiss listener, so set the current dialog to null before.
        handler.removeCallbacksAndMessages(null);
        if (dialogToDismiss != null && dialogToDismiss.isShowing()) {
            dialogToDismiss.dismiss();
        }
    }

    private DialogInterface.OnDismissListener createOnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                logger.debug("dismissing dialog");
                // Dismissals of a dialog that is no longer tracked are ignored, so closing an old
                // dialog cannot cancel the newer dialog's timeout.
                if (currentDisplayedDialog == dialog) {
                    currentDisplayedDialog = null;
                    handler.removeCallbacksAndMessages(null);
                }
            }
        };
    }

    private DialogInterface.OnShowListener createOnShowListener() {
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                logger.debug("showing dialog");
                // This cast holds because show() only accepts AlertDialog.
                currentDisplayedDialog = (AlertDialog) dialog;
                //post the auto dismiss on show, so that if the dialog is dismissed, the handler is automatically cleaned.
                AutoDismissDialog autoDismissDialog = new AutoDismissDialog(currentDisplayedDialog);
                handler.postDelayed(autoDismissDialog, AUTO_DISMISS_TIMEOUT_MS);
            }
        };
    }

    public boolean isDialogShowing() {
        return currentDisplayedDialog != null && currentDisplayedDialog.isShowing();
    }

    /**
     * This will simulate pressing of cancel buttons when the timeout is over.
     * It does not expect that some buttons are not the cancel button.
     */
    private class AutoDismissDialog implements Runnable {
        private AlertDialog dialog;

        public AutoDismissDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // The dialog may have closed without this runnable being removed, so it is checked
            // again here.
            if (dialog.isShowing()) {
                logger.debug("auto dismissing dialog");
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    // This runs the negative button's handler as if the user had cancelled. With
                    // no negative button, the dialog is only dismissed.
                    negativeButton.callOnClick();
                } else {
                    dialog.dismiss();
                }
            }
        }
    }
}
