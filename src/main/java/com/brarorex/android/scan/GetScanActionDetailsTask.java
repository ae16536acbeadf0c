/*
 * Loads the full details of one scan action for an account on a background thread. It tells the
 * owning ScanActionsFragment when it starts and passes the loaded action to it when it finishes.
 * Failures use the errorRetrievingScanActionDetails string as their message.
 */
package com.brarorex.android.scan;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;

class GetScanActionDetailsTask extends ExceptionHandlingAsyncTask<Void, Void, ScanAction> {

    private final ScanActionsFragment invoker;
    private final String accountId;
    private final ScanAction scanAction;

    GetScanActionDetailsTask(ScanActionsFragment invoker, String accountId, ScanAction scanAction) {
        super(invoker,true);

        this.invoker = invoker;
        this.accountId = accountId;
        this.scanAction = scanAction;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorRetrievingScanActionDetails);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The start callback runs on the UI thread after the base class's pre-execute step and
        // before the background call.
        invoker.onGetScanActionDetailsTaskStarted();
    }

    @Override
    protected ScanAction executeInBackground(Void... params) {
        return Controller.getInstance().getScanController().getScanActionDetails(accountId, scanAction);
    }

    @Override
    protected void onPostExecute(ScanAction result) {
        super.onPostExecute(result);
        // The fragment receives whatever the scan controller returned, after the base class's
        // post-execute handling.
        invoker.onGetScanActionDetailsTaskCompleted(result);
    }
}
