/*
 * Confirmation screen shown after an account is chosen. It displays the account name and balance
 * from the AccountDetails parcel in its arguments, plus a button whose label comes from device
 * config. Pressing the button, or an optional auto-switch timer, passes the arguments on to
 * NativeFunctionsHandler.unlockDevice. The timer is armed on resume only when a positive duration
 * is configured and the device is locked, and it is cancelled on pause. It is discarded once the
 * switch happens, so it cannot fire a second time.
 */
package com.brarorex.android.device;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.tracking.TrackingController;

import org.apache.commons.lang3.StringUtils;

public class AccountConfirmationFragment extends TopLevelFragment
{
    /**
     * Message code used both to post and to cancel the delayed auto-switch.
     */
    private static final int HANDLER_ID = 0;
    private Handler autoSwitchHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_account_confirmation, container, false);

        final TextView accountName = (TextView)view.findViewById(R.id.accountNameText);
        final TextView balance = (TextView)view.findViewById(R.id.balanceText);

        setupConfirmationButton(view);

        final Bundle args = getArguments();
        // Arguments may be absent; missing details are logged and the texts keep their layout
        // defaults.
        final AccountDetails accountDetails = args == null ? null : args.getParcelable(AccountDetails.class.getSimpleName());
        if (accountDetails != null)
        {
            // Display information about the account for confirmation
            accountName.setText(accountDetails.getAccount().getName());
            // Restricted accounts show their formatted balance, while unrestricted ones show a
            // fixed label instead of a number.
            final String balanceMessage = accountDetails.isRestricted() ? GlobalConfig.getInstance().formatBalance(accountDetails.getBalance()) : getString(R.string.unrestricted);
            balance.setText(balanceMessage);
        }
        else
        {
            logger.error("Cannot display account information. Account details not set.");
        }

        // Any delivered message triggers the switch; the handler is created with the view so that
        // onResume can arm it.
        autoSwitchHandler = new Handler(message -> {
            logger.debug("Accessing device functions on auto switch");
            onAccessDeviceFunctions();
            return true;
        });

        return view;
    }

    private void onAccessDeviceFunctions()
    {
        // The screen is about to move, we remove the callbacks.
        if (autoSwitchHandler != null)
        {
            // Clearing pending messages and the field stops a queued auto-switch from unlocking
            // again after a manual press, and makes later onResume calls skip arming.
            autoSwitchHandler.removeCallbacksAndMessages(null);
            autoSwitchHandler = null;
        }

        final MainActivity activity = getMainActivity();
        if (activity == null)
        {
            logger.warn("No main activity to unlock device");
            return;
        }

        final Bundle args = getArguments();
        // A new Bundle built from the arguments is passed, so changes the callee makes to its
        // mappings don't reach this fragment's own arguments.
        NativeFunctionsHandler.unlockDevice(activity, args == null ? new Bundle() : new Bundle(args));
    }

    private void setupConfirmationButton(final View view)
    {
        final TextView useDeviceFunctions = (TextView)view.findViewById(R.id.accountConfirmationButton);
        useDeviceFunctions.setOnClickListener(new OnViewSingleClickListener()
        {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("Use device functions button pressed");
                onAccessDeviceFunctions();
            }
        });

        // Set button label - try get custom label; fallback to default if not available
        final String deviceFunctionsLabel = Controller.getInstance().getDeviceSpecificConfig().getDeviceFunctionsLabel();
        final String buttonLabel = StringUtils.isBlank(deviceFunctionsLabel) ? getString(R.string.useDeviceFunctions) : deviceFunctionsLabel;
        useDeviceFunctions.setText(buttonLabel);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (null != autoSwitchHandler)
        {
            final long autoSwitchDurationMillis = Controller.getInstance().getDeviceSpecificConfig().getAccountConfirmationAutoSwitchMillis();

            final boolean deviceIsLocked = TrackingController.LockState.LOCKED.equals(TrackingController.getInstance().getLockState());
            // Example: a 5000 ms setting on a locked device switches after five seconds, while 0
            // or an unlocked device disables the auto-switch.
            if (autoSwitchDurationMillis > 0 && deviceIsLocked)
            {
                autoSwitchHandler.sendEmptyMessageDelayed(HANDLER_ID, autoSwitchDurationMillis);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (null != autoSwitchHandler)
        {
            // Pausing cancels the pending switch, and the next onResume re-arms it with the full
            // duration.
            autoSwitchHandler.removeMessages(HANDLER_ID);
        }
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.accessApproved);
    }

    @Override
    public boolean shouldSkipBackStack()
    {
        // Returning false makes back navigation use the exit action from the arguments rather than
        // exiting the application.
        return false;
    }
}
