package com.brarorex.android.account;

import com.brarorex.android.common.AsyncTaskInvoker;

/**
 * Receives the account picked in the selection fragment, together with its task invoker.
 */
public interface AccountSelectedTaskListener {

    /**
     * Called by {@link com.brarorex.android.account.AccountSelectionFragment} to notify that an account was selected.
     */
    void onAccountSelected(AsyncTaskInvoker parentTaskInvoker, Account selectedAccount);
}
