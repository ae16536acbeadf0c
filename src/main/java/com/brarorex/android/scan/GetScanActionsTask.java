/*
 * Fetches an account's scan actions on a background thread and, when there is exactly one, also
 * fetches its details. Both are reported to ScanFragment. The task's result type is Void, so the
 * results travel in fields set in the background and read in onPostExecute.
 */
package com.brarorex.android.scan;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanController;

import java.util.List;

class GetScanActionsTask extends ExceptionHandlingAsyncTask<Void, Void, Void> {

    private final ScanFragment invoker;
    private final String accountId;

    /**
     * This stays null unless the list has exactly one entry. A list of three leaves it null, while
     * a list of one fills it with that action's details.
     */
    private ScanAction scanAction;
    private List<ScanAction> scanActionList;

    GetScanActionsTask(ScanFragment invoker, String accountId) {
        super(invoker, true);

        this.invoker = invoker;
        this.accountId = accountId;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorRetrievingScanActions);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onGetScanActionsTaskStarted();
    }

    @Override
    protected Void executeInBackground(Void... params) {

        ScanController scanController = Controller.getInstance().getScanController();

        //If there exists only one scan action, retrieve the action details
        scanActionList = scanController.getScanActions(accountId);
        // Fetching the details here saves a second round trip when there is nothing for the user
        // to choose between.
        if(scanActionList.size() == 1) {
            scanAction = scanController.getScanActionDetails(accountId, scanActionList.get(0));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The list is passed on whatever its size, together with the single action's details or
        // null.
        invoker.onGetScanActionTaskCompleted(scanActionList, scanAction);
    }
}
