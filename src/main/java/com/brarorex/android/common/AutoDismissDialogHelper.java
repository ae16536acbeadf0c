package com.brarorex.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Button;

import com.brarorex.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for configuring auto-dismiss behaviour for a given dialog.
 * <p>
 * It works by attaching an {@link DialogInterface.OnShowListener} to the dialog and posting a message on the handler's queue after the configured timeout delay. If the dialog is
 * dismissed normally prior to the timeout delay expiring the pending message is removed, therefore preventing the auto-dismiss behaviour from occurring. The auto-dismiss behaviour
 * itself is implemented by attempting to click on the negative button, using the assumption that the default cancel behaviour would be associated with this button.
 * </p>
 */
public class AutoDismissDialogHelper {
    /**
     * Applies auto-dismiss behaviour to the given dialog. Will do nothing if the timeout is not positive.
     *
     * @param dialog         The dialog to apply auto-dismiss behaviour to
     * @param timeoutDelayMs The timeout, in milliseconds, after which the dialog is automatically dismissed
     */
    public static void apply(AlertDialog dialog, int timeoutDelayMs) {
        if (timeoutDelayMs > 0) {
            // The handler binds to the calling thread's looper, so apply must be called on a
            // looper thread such as the main thread.
            final Handler handler = new Handler();

            // Both listeners replace any show or dismiss listener already set on the dialog. A
            // listener set after apply removes the auto-dismiss behaviour.
            dialog.setOnShowListener(createTimeoutOnShowListener(timeoutDelayMs, handler));
            dialog.setOnDismissListener(createOnDismissListener(handler));
        }
    }

    /**
     * Creates an {@link DialogInterface.OnShowListener} which posts a {@link DismissDialog runnable} on the given handler to auto-dismiss the dialog after the given delay.
     */
    private static DialogInterface.OnShowListener createTimeoutOnShowListener(int timeoutDelayMs, final Handler handler) {
        // The timer starts each time the dialog is shown. For example, 3000 ms means the dialog is
        // actioned 3 s after it appears.
        return dialogInterface -> handler.postDelayed(new DismissDialog((AlertDialog) dialogInterface), timeoutDelayMs);
    }

    /**
     * Creates an {@link DialogInterface.OnDismissListener} which removes any pending {@link DismissDialog runnables} from the given handler since the dialog has been dismissed.
     * Removing any pending runnables will prevent the auto-dismiss/timeout behaviour from dismissing (again) the associated dialog.
     */
    private static DialogInterface.OnDismissListener createOnDismissListener(Handler handler) {
        // The handler belongs to this dialog alone, so removing everything only drops its pending
        // auto-dismiss.
        return dialogInterface -> handler.removeCallbacksAndMessages(null);
    }

    private static final class DismissDialog implements Runnable {
        private static final Logger logger = LoggerFactory.getLogger(DismissDialog.class);

        private final AlertDialog dialog;

        DismissDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // Nothing happens if the dialog is already hidden or its activity is missing or
            // destroyed.
            if (dialog.isShowing() && isActivityValid(dialog.getContext())) {
                logger.debug("Auto-dismissing dialog");

                Button button = findButtonToAction();
                if (button != null) {
                    // Clicking the button runs its listener the same way a user cancel would. A
                    // plain dismiss is used only when no negative button exists.
                    button.callOnClick();
                } else {
                    this.dialog.dismiss();
                }
            }
        }

        private Button findButtonToAction() {
            // Assumes widget ID used in layout, defaulting to the superclass button implementation if it can't be found, which might return null
            Button button = this.dialog.findViewById(R.id.dialogNegativeButton);
            return button != null ? button : this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }

        private static boolean isActivityValid(Context context) {
            Activity activity = getActivity(context);

            return activity != null && !activity.isDestroyed();
        }

        /**
         * Dialog contexts are often wrappers, so the chain of base contexts is followed until an
         * Activity is found. Any other context gives null.
         */
        private static Activity getActivity(Context context) {
            if (context == null) {
                return null;
            } else if (context instanceof Activity) {
                return (Activity) context;
            } else if (context instanceof ContextWrapper) {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }

            return null;
        }
    }
}
