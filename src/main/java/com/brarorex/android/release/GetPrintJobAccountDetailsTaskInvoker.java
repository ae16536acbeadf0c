package com.brarorex.android.release;

import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.device.account.AccountDetails;

/**
 * Provides the methods invoked by the task object during its cycle
 */
public interface GetPrintJobAccountDetailsTaskInvoker extends AsyncTaskInvoker {

    /**
     * To be invoked right before the task starts
     */
    void onGetPrintJobAccountDetailsTaskStarted();

    /**
     * To be invoked once the task has completed
     *
     * @param accountDetails the returned account details
     */
    void onGetPrintJobAccountDetailsTaskCompleted(AccountDetails accountDetails);

}
