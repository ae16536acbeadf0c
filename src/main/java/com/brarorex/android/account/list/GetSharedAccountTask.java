/*
 * Looks up a single shared account by its id for the current user on a background thread. The
 * result goes back through GetSharedAccountTaskInvoker.onGetSharedAccountTaskCompleted, and
 * cancellation is reported through onGetSharedAccountTaskCancelled. The base class supplies the
 * error message shown when the lookup throws.
 */
package com.brarorex.android.account.list;

import com.brarorex.android.R;
import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.account.AccountController;
import com.brarorex.device.account.SharedAccount;

/**
 * A class to get a shared account.
 */
public class GetSharedAccountTask extends ExceptionHandlingAsyncTask<Void, Void, SharedAccount> {

    /**
     * Receives exactly one of the two callbacks, depending on whether the task finishes or is
     * cancelled.
     */
    private GetSharedAccountTaskInvoker invoker;
    private String sharedAccountId;

    /**
     * Callers implement this to receive the looked-up account, or to learn that the lookup was
     * cancelled.
     */
    public interface GetSharedAccountTaskInvoker extends AsyncTaskInvoker {
        void onGetSharedAccountTaskCompleted(SharedAccount sharedAccount);
        void onGetSharedAccountTaskCancelled();
    }

    public GetSharedAccountTask(GetSharedAccountTaskInvoker invoker, String sharedAccountId) {
        super(invoker, /* showProgressDialogDuringTask */true);
        this.invoker = invoker;
        this.sharedAccountId = sharedAccountId;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.accountsRetrieveException);
    }

    @Override
    protected SharedAccount executeInBackground(Void... params) {
        // The returned value is passed to the invoker unchanged, whatever the controller returns.
        return AccountController.getSharedAccountById(userDetails.username, sharedAccountId);
    }

    @Override
    protected void onPostExecute(SharedAccount sharedAccount) {
        super.onPostExecute(sharedAccount);
        invoker.onGetSharedAccountTaskCompleted(sharedAccount);
    }

    @Override
    protected void onCancelled() {
        // The base cancellation handling runs before the invoker is told.
        super.onCancelled();
        invoker.onGetSharedAccountTaskCancelled();
    }
}
