/*
 * Releases every held print job in the background, but only once each one has an account. If any
 * job lacks an account, nothing is released: the task returns false and hands the job count and
 * the missing IDs to the invoker so it can start account selection. In PMITC mode the job IDs go
 * to the print service, and its response is kept for the invoker. Otherwise ReleaseController
 * releases all held jobs and reports errors through a ReleaseErrorHandler. Fields written in the
 * background are read in onPostExecute to choose which invoker callback runs.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;
import com.brarorex.device.release.HeldPrintJob;
import com.brarorex.device.release.ReleaseController;

import java.util.ArrayList;
import java.util.List;

public class ReleaseAllJobsTask extends ExceptionHandlingAsyncTask<Void, Void, Boolean> {

    private final MainMenuFragment invoker;
    private final ReleaseErrorHandler releaseErrorHandler;
    /**
     * IDs of held jobs that have no account, filled in the background; if the list is non-empty,
     * onPostExecute asks for account selection.
     */
    private final List<String> jobsRequiringAccountSelection = new ArrayList<>();

    /**
     * Total held jobs, not only those lacking accounts; the selection screen uses it to choose
     * between a single-job and a multi-job title.
     */
    private int numJobsForRelease;

    /**
     * Set only on the PMITC path; when non-null it takes precedence over the boolean result in
     * onPostExecute.
     */
    private ReleaseResponse pmitcResponse;

    public ReleaseAllJobsTask(MainMenuFragment invoker) {
        super(invoker, true);

        this.invoker = invoker;
        releaseErrorHandler = new ReleaseErrorHandler(invoker);
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorReleasingJobs);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        invoker.onReleasePrintJobsTaskStarted();
    }

    @Override
    protected Boolean executeInBackground(Void... voids) {
        List<HeldPrintJob> jobsForRelease = ReleaseController.getHeldPrintJobs();
        numJobsForRelease = jobsForRelease.size();

        preprocessJobsForRelease(jobsForRelease);

        // One missing account blocks the whole release: with 3 jobs and 1 unassigned, the task
        // returns false and no job is released.
        if (!jobsRequiringAccountSelection.isEmpty()) {
            return false;
        }

        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            return releaseJobsOnPmitc(jobsForRelease);
        }

        return ReleaseController.releaseAllHeldPrintJobs(releaseErrorHandler);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (pmitcResponse != null) {
            invoker.onPmitcReleasePrintJobsTaskCompleted(pmitcResponse);
            return;
        }

        // A false result with an empty list means the release itself failed, so it is reported as
        // a plain completion.
        if (!result && !jobsRequiringAccountSelection.isEmpty()) {
            invoker.onAccountSelectionForReleaseRequired(numJobsForRelease, jobsRequiringAccountSelection);
        } else {
            invoker.onReleasePrintJobsTaskCompleted(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        invoker.onReleasePrintJobsTaskCancelled();
    }

    private void preprocessJobsForRelease(List<HeldPrintJob> heldPrintJobs) {
        for (HeldPrintJob j : heldPrintJobs) {
            if (!j.hasAccount()) {
                jobsRequiringAccountSelection.add(j.getId());
            }
        }
    }

    private boolean releaseJobsOnPmitc(List<HeldPrintJob> heldPrintJobs) {
        List<String> jobIds = new ArrayList<>();
        for (HeldPrintJob j : heldPrintJobs) {
            jobIds.add(j.getId());
        }

        pmitcResponse = Controller.getInstance().getPrintService().release(jobIds);
        // True only when the response carries no dialogs; the response is stored either way.
        return !pmitcResponse.hasDialogs();
    }
}
