/*
 * Cancels the jobs in jobIds through ReleaseController off the UI thread. It tells the invoker at
 * three points: started in onPreExecute, completed in onPostExecute and cancelled in onCancelled.
 * Each callback runs after the base class's own handling of that step.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.release.ReleaseController;

import java.util.List;

/**
 * Background task responsible for canceling print jobs.
 */
class CancelPrintJobsTask extends ExceptionHandlingAsyncTask<Void, Void, Void> {

    private final CancelPrintJobsTaskInvoker invoker;

    private final List<String> jobIds;

    CancelPrintJobsTask(CancelPrintJobsTaskInvoker invoker, List<String> jobIds) {
        super(invoker, true);
        this.invoker = invoker;
        this.jobIds = jobIds;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorDeletingJobs);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onCancelPrintJobsTaskStarted();
    }

    @Override
    protected Void executeInBackground(Void... voids) {
        ReleaseController.cancelPrintJobs(jobIds);
        // The only value a Void result can hold.
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        invoker.onCancelPrintJobsTaskCompleted();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        invoker.onCancelPrintJobsTaskCancelled();
    }

}
