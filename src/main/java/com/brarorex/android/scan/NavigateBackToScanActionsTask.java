/*
 * Reloads an account's scan action list on a background thread when the user goes back from a scan
 * details screen to the action list. It tells ScanDetailsFragment when it starts and hands it the
 * list together with the ScanActionsFragment given at construction. Failures use the
 * errorRetrievingScanActions string as their message.
 */
package com.brarorex.android.scan;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;

import java.util.List;

class NavigateBackToScanActionsTask extends ExceptionHandlingAsyncTask<Void, Void, List<ScanAction>> {

    private final ScanDetailsFragment invoker;
    private final String accountId;
    /**
     * This fragment is not used by the task itself; it is only carried through to the completion
     * callback.
     */
    private final ScanActionsFragment scanActionsFragment;

    NavigateBackToScanActionsTask(ScanDetailsFragment invoker, String accountId, ScanActionsFragment scanActionsFragment) {
        super(invoker, true);
        this.invoker = invoker;
        this.accountId = accountId;
        this.scanActionsFragment = scanActionsFragment;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorRetrievingScanActions);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onNavigateBackToScanActionsTaskStarted();
    }

    @Override
    protected List<ScanAction> executeInBackground(Void... params) {
        return Controller.getInstance().getScanController().getScanActions(accountId);
    }

    @Override
    protected void onPostExecute(List<ScanAction> result) {
        super.onPostExecute(result);
        // The target fragment is passed next to the fetched list, so the details fragment can fill
        // it in after the base class's handling.
        invoker.onNavigateBackToScanActionsTaskCompleted(scanActionsFragment, result);
    }
}
