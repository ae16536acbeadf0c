/*
 * Fetches the chosen account's balance in the background while a progress spinner covers the host
 * fragment, then shows the confirmation screen. The account, comment and invoiced flag are
 * combined with the balance and restriction state into an AccountDetails, which is stored in the
 * new fragment's arguments. The same listener is attached to that fragment so its Print button
 * reports back to it. AccountSelectedOnPrintListener starts this task on the thread pool executor.
 */
package com.brarorex.android.release.accountselection;

import android.os.Bundle;

import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.device.account.AccountBalance;
import com.brarorex.device.account.AccountController;

public class ShowPrintReleaseAccountConfirmationTask extends ExceptionHandlingAsyncTask<Void, Void, AccountBalance> {

    private final TopLevelFragment fragment;
    private final AccountSelectedOnPrintListener accountSelectedListener;
    private final Account account;
    private final String comment;
    private final Boolean invoiced;

    ShowPrintReleaseAccountConfirmationTask(TopLevelFragment fragment, AccountSelectedOnPrintListener accountSelectedListener,
                                            Account account, String comment, Boolean invoiced) {
        super(fragment, true);

        this.fragment = fragment;
        this.accountSelectedListener = accountSelectedListener;
        this.account = account;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragment.showProgressSpinnerScreen();
    }

    @Override
    protected AccountBalance executeInBackground(Void... voids) {
        return AccountController.getAccountBalance(account.getId(), false);
    }

    @Override
    protected void onPostExecute(AccountBalance balance) {
        super.onPostExecute(balance);

        // The spinner is hidden before the new fragment is shown; onCancelled hides it too, so
        // cancelling does not leave it on screen.
        fragment.hideProgressSpinnerScreen();

        PrintReleaseAccountConfirmationFragment f = createConfirmationFragment(balance);
        fragment.showFragment(f);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        fragment.hideProgressSpinnerScreen();
    }

    private PrintReleaseAccountConfirmationFragment createConfirmationFragment(AccountBalance balance) {
        // This local variable shadows the fragment field: the field is the host that shows this
        // new confirmation fragment.
        PrintReleaseAccountConfirmationFragment fragment = new PrintReleaseAccountConfirmationFragment();

        Bundle args = new Bundle();

        AccountDetails accountDetails = new AccountDetails(account, balance.getBalance(),
                balance.isRestricted(), comment, invoiced);

        // PrintReleaseAccountConfirmationFragment.onCreateView reads the details back under this
        // same key.
        args.putParcelable(AccountDetails.class.getSimpleName(), accountDetails);

        fragment.setArguments(args);
        fragment.setAccountSelectedListener(accountSelectedListener);

        return fragment;
    }
}
