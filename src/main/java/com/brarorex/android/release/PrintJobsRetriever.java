/*
 * Fetches the held print jobs from ReleaseController in the background and wraps each one in a
 * PrintJobListItem. If the fetch fails, the base class reports it with the print-jobs-retrieve
 * error string. The class is abstract, so subclasses decide how the resulting list is used.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.release.ReleaseController;

import java.util.ArrayList;
import java.util.List;

public abstract class PrintJobsRetriever extends ExceptionHandlingAsyncTask<Void, Void, List<PrintJobListItem>> {

    public PrintJobsRetriever(BaseFragment fragment) {
        super(fragment, true);
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.printJobsRetrieveException);
    }

    @Override
    protected List<PrintJobListItem> executeInBackground(Void... params) {
        List<ServerConnection.HeldPrintJob> papercutHeldPrintJobs = retrievePrintJobs();
        // The list is presized to the number of fetched jobs and keeps their order, one item per
        // held job.
        List<PrintJobListItem> printJobs = new ArrayList<>(papercutHeldPrintJobs.size());
        for(ServerConnection.HeldPrintJob heldPrintJob : papercutHeldPrintJobs) {
            PrintJobListItem printJob = new PrintJobListItem(heldPrintJob);
            printJobs.add(printJob);
        }

        return printJobs;
    }

    @Override
    protected void onPostExecute(List<PrintJobListItem> printJobs) {
        super.onPostExecute(printJobs);
    }

    private List<ServerConnection.HeldPrintJob> retrievePrintJobs() {
        return ReleaseController.getHeldPrintJobs(-1, -1);
    }
}
