/*
 * Loads, off the UI thread, the account details for a held print job and an account id through
 * ReleaseController, passing on the includeBalance and newAccount flags as given. The invoker is
 * told of the start in onPreExecute and receives the details in onPostExecute, each time after the
 * base class has run. This class does not override onCancelled, so it sends the invoker no
 * cancelled callback.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.account.AccountDetails;
import com.brarorex.device.release.HeldPrintJob;
import com.brarorex.device.release.ReleaseController;

/**
 * Background task responsible for retrieving the account details of a print job
 */
public class GetPrintJobAccountDetailsTask extends ExceptionHandlingAsyncTask<Void, Void, AccountDetails> {

    private final GetPrintJobAccountDetailsTaskInvoker invoker;

    private final HeldPrintJob printJob;
    private final String accountId;
    private final boolean includeBalance;
    private final boolean newAccount;

    public GetPrintJobAccountDetailsTask(GetPrintJobAccountDetailsTaskInvoker invoker,
                                         HeldPrintJob printJob, String accountId, boolean includeBalance, boolean newAccount) {
        super(invoker, true);
        this.invoker = invoker;
        this.printJob = printJob;
        this.accountId = accountId;
        this.includeBalance = includeBalance;
        this.newAccount = newAccount;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorRetrievingAccountDetails);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onGetPrintJobAccountDetailsTaskStarted();
    }

    @Override
    protected AccountDetails executeInBackground(Void... v) {
        // All four inputs were fixed in the constructor, so each task instance serves one lookup.
        return ReleaseController.getPrintJobAccountDetails(printJob, accountId, includeBalance, newAccount);
    }

    @Override
    protected void onPostExecute(AccountDetails accountDetails) {
        super.onPostExecute(accountDetails);
        invoker.onGetPrintJobAccountDetailsTaskCompleted(accountDetails);
    }

}
