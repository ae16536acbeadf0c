/*
 * Runs a server-side search for shared accounts whose results are capped at RESULT_LIMIT, and
 * wraps each match in an Account. onPreExecute lets AccountListFragment show its progress screen.
 * onPostExecute returns the matches, and the fragment warns the user when exactly RESULT_LIMIT
 * come back, since more may exist.
 */
package com.brarorex.android.account.list;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.account.AccountController;
import com.brarorex.device.account.SharedAccount;

import java.util.ArrayList;
import java.util.List;

class SearchAccountsTask extends ExceptionHandlingAsyncTask<Void, Void, List<Account>> {

    /**
     * Passed to the server as the maximum result count. Reaching it exactly triggers the
     * truncation warning in AccountListFragment.
     */
    static final int RESULT_LIMIT = 1000;

    private final AccountListFragment invoker;
    /**
     * The full search-box text at the moment the search was requested.
     */
    private final String query;

    SearchAccountsTask(AccountListFragment invoker, String query) {
        super(invoker, true);
        this.invoker = invoker;
        this.query = query;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onSearchAccountsTaskStarted();
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.accountsSearchException);
    }

    @Override
    protected List<Account> executeInBackground(Void... params) {
        logger.debug("Searching for {}", query);
        List<SharedAccount> accounts = AccountController.searchSharedAccounts(userDetails.username,
                query, RESULT_LIMIT);
        // The list is sized to the server result, so at most RESULT_LIMIT entries are built.
        List<Account> list = new ArrayList<>(accounts.size());
        for (SharedAccount account : accounts) {
            list.add(new Account(account));
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Account> accounts) {
        super.onPostExecute(accounts);
        invoker.onSearchAccountsTaskCompleted(accounts);
    }
}
