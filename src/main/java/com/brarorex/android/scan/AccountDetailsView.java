/*
 * Shows the current account's name and balance, but only if the tracking controller's
 * show-account-confirmation setting is on when the view is built. When the setting is off, the
 * layout is never inflated, the text views stay null and the view is hidden. setAccountDetails
 * fills in the texts. Passing null details turns the view off for later show calls without hiding
 * it right away.
 */
package com.brarorex.android.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.tracking.TrackingController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountDetailsView extends RelativeLayout {
    private static final Logger logger = LoggerFactory.getLogger(AccountDetailsView.class);

    /**
     * Decides both whether the child layout exists and whether show makes the view visible. Only
     * init can set it to true, so once it is false it stays false.
     */
    private boolean isEnabled;
    private TextView accountNameText;
    private TextView balanceText;

    public AccountDetailsView(Context context) {
        super(context);
        init();
    }

    public AccountDetailsView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init();
    }

    public AccountDetailsView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        init();
    }

    /**
     * All three constructors end up here, so every instance reads the setting exactly once.
     */
    private void init(){
        isEnabled = TrackingController.getInstance().isShowAccountConfirmation();
        View rootView;

        if (isEnabled) {
            // Passing this as the root attaches the inflated layout as children of this view.
            rootView = inflate(getContext(), R.layout.component_account_details, this);

            accountNameText = (TextView) rootView.findViewById(R.id.accountNameText);
            balanceText = (TextView) rootView.findViewById(R.id.balanceText);
        }

        show();
    }

    public void setAccountDetails(AccountDetails accountDetails) {
        // The current visibility is left as it is; only a later show or hide call changes it.
        if (accountDetails == null) {
            logger.debug("No account details, disabling view");
            isEnabled = false;
            return;
        }

        // The text views only exist when the layout was inflated, so this guard also prevents
        // writing to null views.
        if (isEnabled) {
            String accountMessage = getContext().getString(R.string.accountTitle,
                    getContext().getString(R.string.account),
                    accountDetails.getAccount().getName());
            accountNameText.setText(accountMessage);

            // Restricted accounts show the formatted balance. Any other account shows the
            // unrestricted string instead of a number.
            String balance = accountDetails.isRestricted() ?
                    GlobalConfig.getInstance().formatBalance(accountDetails.getBalance()) :
                    getContext().getString(R.string.unrestricted);

            String balanceMessage = getContext().getString(R.string.balanceTitle,
                    getContext().getString(R.string.balance),
                    balance);
            balanceText.setText(balanceMessage);
        }
    }

    public void show() {
        // A disabled view is hidden rather than made visible, so show can never reveal a view
        // without inflated content.
        int visibility = isEnabled ? View.VISIBLE : View.GONE;
        setVisibility(visibility);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
