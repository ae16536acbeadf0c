/*
 * Loads the held print jobs through ReleaseController off the UI thread and wraps each one in a
 * PrintJobListItem that can carry selection state for the list. The invoker is told when the load
 * starts, receives the wrapped list on completion, or is told of cancellation. Errors share the
 * printJobsRetrieveException message with the count task.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.release.HeldPrintJob;
import com.brarorex.device.release.ReleaseController;

import java.util.ArrayList;
import java.util.List;

/**
 * Background task responsible for retrieving held print jobs.
 */
public class GetPrintJobsTask extends ExceptionHandlingAsyncTask<Void, Void, List<PrintJobListItem>> {

    private final GetPrintJobsTaskInvoker invoker;

    GetPrintJobsTask(GetPrintJobsTaskInvoker invoker) {
        super(invoker, true);
        this.invoker = invoker;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.printJobsRetrieveException);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onGetPrintJobsTaskStarted();
    }

    @Override
    protected List<PrintJobListItem> executeInBackground(Void... v) {
        List<HeldPrintJob> heldPrintJobs = ReleaseController.getHeldPrintJobs();
        // Sized to the held job count and filled in the same order. For example, three held jobs
        // become three items, each starting unselected.
        List<PrintJobListItem> printJobs = new ArrayList<>(heldPrintJobs.size());
        for (HeldPrintJob heldPrintJob : heldPrintJobs) {
            printJobs.add(new PrintJobListItem(heldPrintJob));
        }
        return printJobs;
    }

    @Override
    protected void onPostExecute(List<PrintJobListItem> printJobList) {
        super.onPostExecute(printJobList);
        invoker.onGetPrintJobsTaskCompleted(printJobList);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        invoker.onGetPrintJobsTaskCancelled();
    }
}
