/*
 * Applies a settings update to the given job IDs through ReleaseController in the background. In
 * headless mode the task takes itself off the invoker's list of tasks to cancel and makes no
 * start, completion or cancel callbacks, so it runs without UI feedback. Otherwise the invoker is
 * told at each stage.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.release.PrintSettingsUpdate;
import com.brarorex.device.release.ReleaseController;

import java.util.List;

public class UpdatePrintJobsTask extends ExceptionHandlingAsyncTask<Void, Void, Void> {

    private final UpdatePrintJobsTaskInvoker invoker;

    private final List<String> jobIds;
    private final PrintSettingsUpdate settingsUpdate;
    private final boolean headlessMode;

    public UpdatePrintJobsTask(UpdatePrintJobsTaskInvoker invoker, List<String> jobIds, PrintSettingsUpdate settingsUpdate, boolean headlessMode) {
        super(invoker, true);

        // This runs after the superclass constructor, so the removal happens once the base class
        // has finished its own setup with the invoker.
        if (headlessMode) {
            invoker.removeAsyncTaskToCancel(this);
        }

        this.invoker = invoker;

        this.jobIds = jobIds;
        this.settingsUpdate = settingsUpdate;

        this.headlessMode = headlessMode;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.unableToModifyJobSettings);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (!headlessMode) {
            invoker.onUpdatePrintJobsTaskStarted();
        }
    }

    @Override
    protected Void executeInBackground(Void... voids) {
        // No value is returned; reaching onPostExecute is the only sign of success the invoker
        // gets.
        ReleaseController.updatePrintJobs(jobIds, settingsUpdate);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (!headlessMode) {
            invoker.onUpdatePrintJobsTaskCompleted();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (!headlessMode) {
            invoker.onUpdatePrintJobsTaskCancelled();
        }
    }
}
