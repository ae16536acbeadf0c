/*
 * Shows the chosen account's name and balance, with a Print button to confirm. The details arrive
 * as an AccountDetails parcelable in the arguments, keyed by that class's simple name. Pressing
 * Print passes the account, comment and invoiced flag back to the AccountSelectedOnPrintListener;
 * because its confirmation flag is already set, the choice goes on to its subclass. Pressing back
 * clears that flag instead, so a later selection asks for confirmation again.
 */
package com.brarorex.android.release.accountselection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.init.GlobalConfig;

public class PrintReleaseAccountConfirmationFragment extends TopLevelFragment {

    /**
     * Must be set before the screen is shown: onBackPressed uses it without a null check, while
     * the click handler only logs if it is missing.
     */
    private AccountSelectedOnPrintListener accountSelectedListener;

    @Override
    public boolean shouldSkipBackStack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_account_confirmation, container, false);

        final Bundle arguments = getArguments();

        final AccountDetails accountDetails;
        if (arguments != null) {
            // This key must match the one ShowPrintReleaseAccountConfirmationTask uses when it
            // builds the arguments.
            accountDetails = arguments.getParcelable(AccountDetails.class.getSimpleName());
        } else {
            accountDetails = null;
        }

        initializeConfirmationButton(v, accountDetails);

        if (accountDetails != null) {
            displayAccountDetails(v, accountDetails);
        } else {
            // Without details the labels keep their layout defaults, and the only trace is this
            // log entry.
            logger.error("Cannot display account information. Account details not set.");
        }

        return v;
    }

    @Override
    public String getTitle() {
        return getString(R.string.printReleaseAccountConfirmationTitle);
    }

    @Override
    protected boolean onBackPressed() {
        accountSelectedListener.onConfirmationDismissed();
        return super.onBackPressed();
    }

    public void setAccountSelectedListener(AccountSelectedOnPrintListener accountSelectedListener) {
        this.accountSelectedListener = accountSelectedListener;
    }

    private void initializeConfirmationButton(View rootView, final AccountDetails accountDetails) {
        final TextView confirmationButton = rootView.findViewById(R.id.accountConfirmationButton);
        // The label is set here, whatever text the layout gives the button.
        confirmationButton.setText(getString(R.string.print));

        confirmationButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Confirm button pressed");
                if (accountSelectedListener == null) {
                    logger.error("Account selected task listener not set");
                } else {
                    // Passing this fragment re-enters the listener's dispatch method; since its
                    // flag is still set, no second confirmation appears and the choice goes to the
                    // subclass.
                    accountSelectedListener.onAccountSelected(
                            PrintReleaseAccountConfirmationFragment.this,
                            accountDetails.getAccount(),
                            accountDetails.getComment(),
                            accountDetails.getInvoiced());
                }
            }
        });
    }

    private void displayAccountDetails(View rootView, AccountDetails accountDetails) {
        TextView accountNameView = rootView.findViewById(R.id.accountNameText);
        accountNameView.setText(accountDetails.getAccount().getName());

        String balanceText;
        // A restricted account shows its formatted balance; an unrestricted one shows the
        // unrestricted label instead of a number.
        if (accountDetails.isRestricted()) {
            balanceText = GlobalConfig.getInstance().formatBalance(accountDetails.getBalance());
        } else {
            balanceText = getString(R.string.unrestricted);
        }

        TextView accountBalanceView = rootView.findViewById(R.id.balanceText);
        accountBalanceView.setText(balanceText);
    }
}
