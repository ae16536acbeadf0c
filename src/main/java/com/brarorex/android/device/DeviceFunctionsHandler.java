/*
 * Base for starting one device function. handle either runs the function untracked, shows account
 * selection, or starts a device transaction directly. Account selection reports back through
 * onAccountSelected, which starts the transaction with the chosen account. Subclasses supply the
 * function, the untracked path and the reaction once a transaction has started.
 */
package com.brarorex.android.device;

import android.os.Bundle;

import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectedListener;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.DeviceFunction;
import com.brarorex.device.tracking.TrackingController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceFunctionsHandler implements AccountSelectedListener
{
    private static final Logger logger = LoggerFactory.getLogger(DeviceFunctionsHandler.class);

    @Override
    public void onAccountSelected(final TopLevelFragment fragment,
                                  final Account account,
                                  final String unrestrictedAccountName,
                                  final Boolean unlockIsApproved)
    {
        // Arguments given to handle are not carried over here; the transaction starts with a new
        // empty Bundle plus the selection details.
        new DeviceTransactionStarter(fragment, this, new Bundle(), account, unrestrictedAccountName, unlockIsApproved).start();
    }

    public void handle(final AsyncTaskInvoker invoker,
                       final Bundle arguments)
    {
        // Null arguments become an empty Bundle, so the untracked path, the selection fragment and
        // the transaction starter all receive a non-null Bundle.
        final Bundle args = arguments == null ? new Bundle() : arguments;

        // Don't do any tracking if tracking for this function is disabled
        if (!TrackingController.getInstance().isTrackingEnabled(getDeviceFunction()))
        {
            logger.debug("Tracking is disabled");
            // Untracked functions still register their copy, scan, fax and print permissions
            // before running.
            setPermissions();
            handleUntracked(args);
            return;
        }

        // Check if the user has accounts to select from
        if (ClientGlobal.getInstance().getLoggedInUserDetails().canSelectAccount())
        {
            logger.debug("User has account selection options");
            // Show the account selection screen if the user has accounts
            final AccountSelectionFragment accountSelectionFragment = new AccountSelectionFragment();
            accountSelectionFragment.setArguments(args);
            // Registering this handler as the listener routes the chosen account to
            // onAccountSelected.
            accountSelectionFragment.setAccountSelectedListener(DeviceFunctionsHandler.this);

            final MainActivity activity = invoker.getMainActivity();
            if (activity == null)
            {
                logger.warn("No main activity to show account selection");
                // Without an activity the flow ends here, and no transaction starts.
                return;
            }
            activity.showFragment(accountSelectionFragment);
        }
        else
        {
            // No accounts for selection so we don't setup the account to select
            logger.debug("User has no account selection options");
            // Starts the transaction with the invoker and arguments but no account.
            new DeviceTransactionStarter(invoker, this, args).start();
        }
    }

    private void setPermissions()
    {
        final DeviceFunction deviceFunction = getDeviceFunction();
        TrackingController.getInstance()
                .setFunctionAndPermissions(deviceFunction,
                        deviceFunction.canCopy(),
                        deviceFunction.canScan(),
                        deviceFunction.canFax(),
                        deviceFunction.canPrint());
    }

    /**
     * Runs the function when tracking is off; it always receives non-null arguments from handle.
     */
    protected abstract void handleUntracked(final Bundle arguments);

    public abstract void onTransactionStarted(final Bundle arguments);

    /**
     * Chooses which function's tracking setting and permissions apply.
     */
    public abstract DeviceFunction getDeviceFunction();
}
