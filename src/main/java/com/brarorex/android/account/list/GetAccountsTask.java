/*
 * Fetches one page of at most NUM_PER_PAGE shared accounts for the current user, starting at a
 * given offset, and wraps each one in an Account. onPreExecute tells AccountListFragment that
 * loading has begun. onPostExecute hands the page back, and the fragment uses its size to decide
 * whether more pages exist.
 */
package com.brarorex.android.account.list;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.account.AccountController;
import com.brarorex.device.account.SharedAccount;

import java.util.ArrayList;
import java.util.List;

class GetAccountsTask extends ExceptionHandlingAsyncTask<Void, Void, List<Account>> {

    /**
     * A page shorter than this tells AccountListFragment that the full list has been fetched.
     */
    static final int NUM_PER_PAGE = 1000;

    private final AccountListFragment invoker;
    /**
     * Number of accounts already loaded; the server returns accounts from this position onward.
     */
    private final int accountOffset;

    GetAccountsTask(AccountListFragment invoker, int accountOffset) {
        super(invoker, true);
        this.invoker = invoker;
        this.accountOffset = accountOffset;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onGetAccountsTaskStarted();
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.accountsRetrieveException);
    }

    @Override
    protected List<Account> executeInBackground(Void... params) {
        // Uses the username and default shared account held in the inherited userDetails.
        List<SharedAccount> accounts = AccountController.getSharedAccounts(
                userDetails.username, accountOffset, NUM_PER_PAGE, userDetails.defaultSharedAccount);
        // Conversion keeps the server's order, which the fragment relies on when it appends pages.
        List<Account> list = new ArrayList<>(accounts.size());
        for (SharedAccount account : accounts) {
            list.add(new Account(account));
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Account> accounts) {
        super.onPostExecute(accounts);
        invoker.onGetAccountsTaskCompleted(accounts);
    }
}
