/*
 * Shows the account name and balance passed in the fragment arguments and unlocks the device when
 * the user confirms, or when an optional timer fires. If the system config turns confirmation off,
 * the device is unlocked as soon as the view is built and no handler or button wiring is set up.
 * Otherwise autoConfirmHandler is created in onCreateView, armed in onResume and disarmed in
 * onPause. onAccessDeviceFunctions uses that handler both as the timer and as a flag so the unlock
 * runs once per handler. Account selection starts a device transaction for the logged-in user.
 */
package com.brarorex.android.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectedTaskListener;
import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.tracking.TrackingController;

public class UnlockDeviceFragment extends TopLevelFragment implements AccountSelectedTaskListener {

    private static final int HANDLER_ID = 0;

    protected TextView accountNameText;
    private Handler autoConfirmHandler;
    boolean isRestricted;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_confirmation, container, false);

        // With confirmation off, autoConfirmHandler stays null, so onResume and onPause do nothing
        // and the returned layout gets no button listener or text.
        if (!SystemConfig.getInstance().isShowAccountConfirmation()) {
            TrackingController.getInstance().unlockDevice();
        }
        else {
            accountNameText = (TextView) view.findViewById(R.id.accountNameText);
            TextView balanceText = (TextView) view.findViewById(R.id.balanceText);

            View useDeviceFunctionsButton = view.findViewById(R.id.useDeviceFunctionsButton);
            useDeviceFunctionsButton.setOnClickListener(new OnViewSingleClickListener() {
                @Override
                public void onViewSingleClick(View v) {
                    onAccessDeviceFunctions();
                }
            });

            // A missing balance reads as 0.0, and a missing restriction flag counts as restricted,
            // so the formatted balance is shown by default.
            Account account = getArguments().getParcelable("arg_account");
            double balance = getArguments().getDouble("arg_balance");
            isRestricted = getArguments().getBoolean("arg_is_restricted", true);

            if (account != null)
                accountNameText.setText(account.getName());

            final String balanceString;
            if (isRestricted) {
                balanceString = GlobalConfig.getInstance().formatBalance(balance);
            }
            else {
                balanceString = getString(R.string.unrestricted);
            }
            balanceText.setText(balanceString);

            // Optional auto-confirmation timeout
            autoConfirmHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // When the timeout kicks in the device is unlocked
                    onAccessDeviceFunctions();
                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Both the button and the timer end up here; a null handler means confirmation already
     * happened, so a tap after the timeout fired returns without a second unlock.
     */
    private void onAccessDeviceFunctions() {
        // Already confirmed, either by the timeout or by an earlier tap
        if (autoConfirmHandler == null) {
            return;
        }
        // Cancels the timeout, if any
        autoConfirmHandler.removeCallbacksAndMessages(null);
        // Nulling the handler also makes later onResume and onPause calls skip arming and
        // disarming.
        autoConfirmHandler = null;

        // Unlocks the device
        TrackingController.getInstance().unlockDevice();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The timer starts only while confirmation is still pending, the configured delay is
        // positive and no user is logged in to the device; with 5000 the device unlocks 5 seconds
        // after resume.
        if (autoConfirmHandler != null) {
            long autoSwitchMillis = Controller.getInstance().getDeviceSpecificConfig().getAccountConfirmationAutoSwitchMillis();

            if (autoSwitchMillis > 0 && !Controller.getInstance().isUserLoggedInToDevice()) {
                autoConfirmHandler.sendEmptyMessageDelayed(HANDLER_ID, autoSwitchMillis);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (autoConfirmHandler != null) {
            // Only the pending message is dropped and the handler is kept, so each resume restarts
            // the full delay rather than continuing the old one.
            autoConfirmHandler.removeMessages(HANDLER_ID);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.accessApproved);
    }

    @Override
    public boolean shouldShowLogOutButton() {
        return true;
    }

    @Override
    public boolean shouldSkipBackStack() {
        // This dialog should show in back-navigation stack
        return false;
    }

    @Override
    public void onAccountSelected(AsyncTaskInvoker asyncTaskInvoker, Account selectedSharedAccount) {
        // The selected shared account and the logged-in user's details are handed to a new
        // DeviceTransactionStarter, with this fragment as a collaborator, and it is started at
        // once.
        new DeviceTransactionStarter(
                asyncTaskInvoker,
                ClientGlobal.getInstance().getLoggedInUserDetails(),
                this,
                null,
                selectedSharedAccount).start();
    }
}
