/*
 * Releases a given list of print jobs in the background and reports start, completion and
 * cancellation to a ReleasePrintJobsTaskInvoker. In PMITC mode the IDs go to the print service,
 * and the stored response is handed to the invoker. Otherwise ReleaseController releases the jobs,
 * applies the optional settings update and reports errors through the supplied handler.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;
import com.brarorex.device.release.PrintSettingsUpdate;
import com.brarorex.device.release.ReleaseController;

import java.util.List;

class ReleasePrintJobsTask extends ExceptionHandlingAsyncTask<Void, Void, Boolean> {

    private final ReleasePrintJobsTaskInvoker invoker;
    private final ReleaseErrorHandler releaseErrorHandler;

    private final List<String> jobIds;
    private final PrintSettingsUpdate settingsUpdate;
    /**
     * Passed straight to ReleaseController; the PMITC path ignores both this flag and
     * settingsUpdate.
     */
    private final boolean saveSettingsOnlyIfReleased;

    /**
     * Non-null only after the PMITC path runs, and it decides which completion callback fires.
     */
    private ReleaseResponse pmitcResponse;

    ReleasePrintJobsTask(ReleasePrintJobsTaskInvoker invoker, ReleaseErrorHandler releaseErrorHandler,
                         List<String> jobIds, PrintSettingsUpdate settingsUpdate, boolean saveSettingsOnlyIfReleased) {
        super(invoker, true);

        this.invoker = invoker;
        this.releaseErrorHandler = releaseErrorHandler;

        this.jobIds = jobIds;
        this.settingsUpdate = settingsUpdate;
        this.saveSettingsOnlyIfReleased = saveSettingsOnlyIfReleased;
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
        Controller controller = Controller.getInstance();

        if (controller.getAppMode() == AppMode.PMITC) {
            return releaseJobsOnPmitc(controller);
        } else {
            return releaseJobsOnMF();
        }
    }

    private boolean releaseJobsOnMF() {
        return ReleaseController.releasePrintJobs(jobIds, settingsUpdate, saveSettingsOnlyIfReleased, releaseErrorHandler);
    }

    private boolean releaseJobsOnPmitc(Controller controller) {
        pmitcResponse = controller.getPrintService().release(jobIds);
        // The release counts as successful only if the response has no dialogs to show.
        return !pmitcResponse.hasDialogs();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // On PMITC the boolean result is not forwarded; the invoker reads the response instead.
        if (pmitcResponse != null) {
            invoker.onPmitcReleasePrintJobsTaskCompleted(pmitcResponse);
        } else {
            invoker.onReleasePrintJobsTaskCompleted(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        invoker.onReleasePrintJobsTaskCancelled();
    }
}
