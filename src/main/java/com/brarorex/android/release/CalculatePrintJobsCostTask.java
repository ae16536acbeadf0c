/*
 * Works out, off the UI thread, the net cost change of applying settingsUpdate to the jobs in
 * jobIds through ReleaseController. It then hands the CostChange to the invoker in onPostExecute,
 * after the base class has run its own handling. Errors are left to the ExceptionHandlingAsyncTask
 * base, which is given the jobCostCalculationError message.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.release.CostChange;
import com.brarorex.device.release.PrintSettingsUpdate;
import com.brarorex.device.release.ReleaseController;

import java.util.List;

/**
 * Background task responsible for calculating the net cost change resulting from applying print job settings.
 */
public class CalculatePrintJobsCostTask extends ExceptionHandlingAsyncTask<Void, Void, CostChange> {

    private final CalculatePrintJobsCostTaskInvoker invoker;

    private final List<String> jobIds;
    private final PrintSettingsUpdate settingsUpdate;

    CalculatePrintJobsCostTask(CalculatePrintJobsCostTaskInvoker invoker, List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        super(invoker, true);
        this.invoker = invoker;
        this.jobIds = jobIds;
        this.settingsUpdate = settingsUpdate;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.jobCostCalculationError);
    }

    @Override
    protected CostChange executeInBackground(Void... voids) {
        return ReleaseController.calculateJobCost(jobIds, settingsUpdate);
    }

    @Override
    protected void onPostExecute(CostChange costChange) {
        super.onPostExecute(costChange);
        // The invoker is called after super, so any result handling in the base class happens
        // first.
        invoker.onCalculatePrintJobsCostCompleted(costChange);
    }
}
