/*
 * Adds an optional confirmation step before an account choice takes effect. On the first
 * selection, if the system config asks for confirmation, the flag is set and a task is started
 * that shows the confirmation screen. That screen's Print button calls back here; because the flag
 * is already set, the choice then goes straight to the subclass.
 */
package com.brarorex.android.release.accountselection;

import android.os.AsyncTask;

import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectedListener;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.device.init.SystemConfig;

public abstract class AccountSelectedOnPrintListener implements AccountSelectedListener {

    /**
     * Cleared by onConfirmationDismissed when the user backs out, so the next selection shows
     * confirmation again.
     */
    private boolean confirmationDisplayed;

    @Override
    public void onAccountSelected(TopLevelFragment fragment, Account account, String comment, Boolean invoiced) {
        if (!confirmationDisplayed && SystemConfig.getInstance().isShowAccountConfirmation()) {
            confirmationDisplayed = true;
            new ShowPrintReleaseAccountConfirmationTask(fragment, this, account, comment, invoiced)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onAccountSelected(account, comment, invoiced);
        }
    }

    void onConfirmationDismissed() {
        confirmationDisplayed = false;
    }

    protected abstract void onAccountSelected(Account account, String comment, Boolean invoiced);
}
