/*
 * Sends the collected dialog answers for one release operation to the print service in the
 * background. It hands the service's next ReleaseResponse back to the ReleaseDialogUi that started
 * it. If the call fails, the base class is given the errorReleasingJobs string as the error
 * message.
 */
package com.brarorex.android.release.pmitc;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.print.release.DialogAction;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;

import java.util.ArrayList;
import java.util.List;

class SubmitDialogActionsTask extends ExceptionHandlingAsyncTask<Void, Void, ReleaseResponse> {
    /**
     * Holds the operation id of the release response the answers belong to.
     */
    private final String releaseId;
    private final List<DialogAction> dialogActions = new ArrayList<>();
    private final ReleaseDialogUi releaseDialogUi;

    SubmitDialogActionsTask(String releaseId, List<DialogAction> dialogActions, ReleaseDialogUi releaseDialogUi) {
        super(releaseDialogUi.getInvoker(), true);

        this.releaseId = releaseId;

        // The task copies the actions into its own list, so clearing the UI's list for a new
        // response does not change what this task sends.
        this.dialogActions.addAll(dialogActions);

        this.releaseDialogUi = releaseDialogUi;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorReleasingJobs);
    }

    @Override
    protected ReleaseResponse executeInBackground(Void... params) {
        return Controller.getInstance().getPrintService().submitDialogAction(releaseId, dialogActions);
    }

    @Override
    protected void onPostExecute(ReleaseResponse result) {
        super.onPostExecute(result);

        // The result is forwarded after the base class's post-execute handling.
        releaseDialogUi.onDialogActionsSubmitted(result);
    }
}
