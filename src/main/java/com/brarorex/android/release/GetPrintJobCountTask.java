/*
 * Gets the number of held print jobs through ReleaseController off the UI thread. It reports to a
 * MainMenuFragment directly rather than through an invoker interface: started, completed with the
 * count, or cancelled. Errors use the printJobsRetrieveException message.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.release.ReleaseController;

/**
 * Background task responsible for retrieving the number of held print jobs
 */
public class GetPrintJobCountTask extends ExceptionHandlingAsyncTask<Void, Void, Integer> {

    private final MainMenuFragment invoker;

    public GetPrintJobCountTask(MainMenuFragment invoker) {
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
        invoker.onGetPrintJobCountTaskStarted();
    }

    @Override
    protected Integer executeInBackground(Void... voids) {
        return ReleaseController.getHeldPrintJobsCount();
    }

    @Override
    protected void onPostExecute(Integer numPrintJobs) {
        super.onPostExecute(numPrintJobs);
        // The count from executeInBackground is passed to the fragment after the base class has
        // run.
        invoker.onGetPrintJobCountTaskCompleted(numPrintJobs);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        invoker.onGetPrintJobCountTaskCancelled();
    }

}
