/*
 * Non-cancelable alert reporting that the device lock failed, with a retry button and, when the
 * tracking controller allows it, a cancel button. The AtomicReference holds the current dialog, so
 * show does nothing while one is visible and dismiss closes it at most once. Retry clears the lock
 * retry wait and cancel aborts the retry, and both then dismiss the dialog.
 */
package com.brarorex.android.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brarorex.android.R;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.device.tracking.TrackingController;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLockFailedDialog
{
    private static final Logger logger = LoggerFactory.getLogger(DeviceLockFailedDialog.class);

    /**
     * Null before the first show and after dismiss.
     */
    private final AtomicReference<AlertDialog> dialog = new AtomicReference<>();

    public void show(final Context context)
    {
        // Prevents stacking a second dialog on repeated show calls, while a dialog that is no
        // longer showing gets replaced.
        if (isDialogHidden())
        {
            logger.debug("Show");

            final OnDialogSingleClickListener onClickListener = createOnClickListener();

            // Not cancelable, so Back or an outside tap cannot close it and the user must pick a
            // button.
            final PaperCutAlertDialogBuilder dialogBuilder = new PaperCutAlertDialogBuilder(context)
                    .setMessage(context.getString(R.string.deviceLockFailed))
                    .setTitle(context.getString(R.string.deviceLockFailedTitle))
                    .setPositiveButton(context.getString(R.string.btnRetry), onClickListener)
                    .setCancelable(false);

            if (TrackingController.getInstance().canCancelLockRetry())
            {
                logger.debug("Cancel lock retry is available");
                dialogBuilder.setNegativeButton(context.getString(R.string.btnCancel), onClickListener);
            }

            dialog.set(dialogBuilder.show());
        }
    }

    public void dismiss()
    {
        // getAndSet means that if dismiss is called twice, only the first call closes the dialog
        // and the second sees null.
        final AlertDialog current = dialog.getAndSet(null);
        if (current != null)
        {
            logger.debug("Dismiss");
            current.dismiss();
        }
    }

    private boolean isDialogHidden()
    {
        final AlertDialog current = dialog.get();
        return current == null || !current.isShowing();
    }

    private OnDialogSingleClickListener createOnClickListener()
    {
        return new OnDialogSingleClickListener()
        {
            @Override
            public void onDialogSingleClick(final DialogInterface dialog,
                                            final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Retry
                        logger.debug("Retry pressed");
                        TrackingController.getInstance().clearLockRetryWait();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        logger.debug("Cancel pressed");
                        TrackingController.getInstance().abortLockRetry();
                        break;

                    default:
                        logger.error("Unexpected button code {}", which);
                        // Unknown button codes return without dismissing, leaving the dialog up.
                        return;
                }

                // Calls the outer dismiss, which also clears the stored reference, rather than
                // only closing the interface passed in.
                DeviceLockFailedDialog.this.dismiss();
            }
        };
    }
}
