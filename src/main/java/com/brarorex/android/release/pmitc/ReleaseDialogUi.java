/*
 * Walks the user through the ordered dialogs of a release response, one AlertDialog at a time, and
 * records one DialogAction per answered dialog. The number of recorded actions also serves as the
 * index of the dialog being shown. Once it equals the dialog count, the buttons are disabled, a
 * spinner appears and SubmitDialogActionsTask sends the actions. The task's response then either
 * starts a new round with its own dialogs or closes the dialog and reports completion to the
 * invoker. Dismissing any shown dialog cancels a pending submit task.
 */
package com.brarorex.android.release.pmitc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.release.ReleasePrintJobsTaskInvoker;
import com.brarorex.device.pmitc.print.release.DialogAction;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;
import com.brarorex.device.pmitc.print.release.UserDialog;
import com.brarorex.device.pmitc.print.release.UserDialogButton;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseDialogUi {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseDialogUi.class);

    private final ReleasePrintJobsTaskInvoker invoker;
    /**
     * Answers in the order the dialogs were shown. Its size is the index of the active dialog, and
     * it is cleared whenever a new response is adopted.
     */
    private final List<DialogAction> dialogActions = new ArrayList<>();

    private SubmitDialogActionsTask submitDialogActionsTask;
    private ReleaseResponse releaseResponse;

    /**
     * At most one dialog is referenced here; it stays null until display succeeds and after it is
     * dismissed.
     */
    private Dialog displayedDialog;

    public ReleaseDialogUi(ReleaseResponse releaseResponse, ReleasePrintJobsTaskInvoker invoker) {
        setInitialDialogData(releaseResponse);

        this.invoker = invoker;
    }

    public void display() {
        MainActivity mainActivity = invoker.getMainActivity();
        // Without an activity nothing is shown and displayedDialog keeps its old value.
        if(mainActivity == null) {
            logger.warn("Unable to display as the fragment is detached from the activity");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        View rootView = LayoutInflater.from(mainActivity).inflate(R.layout.pmitc_print_release_dialog, null);
        builder.setView(rootView);

        // Both calls see the same active dialog, because dialogActions does not change between
        // them.
        ReleaseDialogWebView.initialize(rootView, getActiveUserDialog().getMessage());
        ReleaseDialogButtons.add(rootView, getActiveUserDialog().getButtons(), getButtonClickListener());

        // The listener fires on every dismissal, including when a later display call replaces this
        // dialog or the goBack button closes it.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelSubmitActionsDialogTask();
            }
        });

        // The previous dialog is closed before the next one is shown, so that only one stays open.
        dismissDisplayedDialog();

        displayedDialog = builder.show();
    }

    public void dismiss() {
        dismissDisplayedDialog();
    }

    private ReleaseDialogButtons.ButtonClickListener getButtonClickListener() {
        return button -> {
            // A goBack value, in any letter case, closes the dialog without recording an action,
            // which leaves the answers collected so far unchanged.
            if ("goBack".equalsIgnoreCase(button.getValue())) {
                dismissDisplayedDialog();
                return;
            }

            onDialogAction(button);
        };
    }

    private void setInitialDialogData(ReleaseResponse releaseResponse) {
        this.releaseResponse = releaseResponse;
        this.dialogActions.clear();
    }

    private void submitDialogActions() {
        submitDialogActionsTask = new SubmitDialogActionsTask(releaseResponse.getOperationId(), dialogActions, this);
        submitDialogActionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onDialogAction(UserDialogButton dialogButton) {
        // Adding the action also moves the active dialog index forward by one.
        dialogActions.add(new DialogAction(getActiveUserDialog().getId(), dialogButton.getValue()));

        // Example with two dialogs: the first click makes the size 1, so display shows dialog 1.
        // The second click makes the size 2, which equals the count, so the actions are submitted.
        if (dialogActions.size() == releaseResponse.getDialogs().size()) {
            setDialogToProcessingState();
            submitDialogActions();
        } else {
            display();
        }
    }

    private void setDialogToProcessingState() {
        // The dialog is null when display returned early because there was no activity.
        if(displayedDialog != null) {
            disableDialogButtons();
            displayedDialog.findViewById(R.id.releaseDialogSpinner).setVisibility(View.VISIBLE);
        }
    }

    private void disableDialogButtons() {
        ViewGroup buttonLayout = (ViewGroup) displayedDialog.findViewById(R.id.buttons);
        int childCount = buttonLayout.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View button = buttonLayout.getChildAt(i);
            button.setEnabled(false);
        }
    }

    /**
     * Requires that fewer actions are recorded than there are dialogs, since the size is used
     * directly as the list index.
     */
    private UserDialog getActiveUserDialog() {
        int dialogIndex = dialogActions.size();

        return releaseResponse.getDialogs().get(dialogIndex);
    }

    /**
     * Called by SubmitDialogActionsTask with the service's reply. New dialogs reset the answers
     * and start again at index 0.
     */
    void onDialogActionsSubmitted(ReleaseResponse releaseResponse) {
        if (releaseResponse.hasDialogs()) {
            setInitialDialogData(releaseResponse);
            display();
        } else {
            dismissDisplayedDialog();
            invoker.onReleasePrintJobsTaskCompleted(true);
        }
    }

    /**
     * Lets SubmitDialogActionsTask pass the invoker to its base class constructor.
     */
    AsyncTaskInvoker getInvoker() {
        return invoker;
    }

    private void cancelSubmitActionsDialogTask() {
        if(submitDialogActionsTask != null) {
            // Passing false lets a background call that is already running finish. Under AsyncTask
            // rules onPostExecute is then skipped, so onDialogActionsSubmitted is not reached.
            submitDialogActionsTask.cancel(false);
            submitDialogActionsTask = null;
        }
    }

    private void dismissDisplayedDialog() {
        if(displayedDialog != null) {
            displayedDialog.dismiss();
            displayedDialog = null;
        }
    }
}
