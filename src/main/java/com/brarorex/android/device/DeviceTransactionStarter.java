/*
 * Prepares a device transaction off the UI thread and reports the outcome back on it. start()
 * queues the task; onPreExecute shows a spinner, executeInBackground resolves the account to
 * charge, begins the transaction and asks TrackingController whether the device function may be
 * enabled, and onPostExecute or onCancelled hides the spinner again. The background step leaves
 * its results in the account field and the accessApproved flag. onPostExecute reads them to either
 * hand an AccountDetails in the argument bundle to the DeviceFunctionsHandler or show an
 * invalid-account, disabled-account or insufficient-credit dialog.
 */
package com.brarorex.android.device;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.common.ScreenExitAction;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.device.account.AccountController;
import com.brarorex.device.account.SharedAccount;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.DeviceTransactionDetails;
import com.brarorex.device.tracking.TrackingController;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class DeviceTransactionStarter extends ExceptionHandlingAsyncTask<Void, Void, DeviceTransactionDetails>{

    /**
     * Holds the account the caller chose, or null; executeInBackground overwrites it with the
     * account actually resolved, which onPostExecute then uses.
     */
    @Nullable private Account account;
    @Nonnull private final DeviceFunctionsHandler deviceFunctionsHandler;
    @Nonnull private final Bundle arguments;
    @Nullable private final String comment;
    @Nullable private final Boolean invoiced;

    /**
     * Set only in the background step and read in onPostExecute; it stays false when no chargeable
     * account was found, so a true value implies the transaction details are non-null.
     */
    private boolean accessApproved;

    DeviceTransactionStarter(@Nonnull AsyncTaskInvoker invoker,
                             @Nonnull DeviceFunctionsHandler deviceFunctionsHandler, @Nonnull Bundle arguments) {
        this(invoker, deviceFunctionsHandler, arguments, null, null, null);
    }

    DeviceTransactionStarter(@Nonnull AsyncTaskInvoker invoker,
                             @Nonnull DeviceFunctionsHandler deviceFunctionsHandler, @Nonnull Bundle arguments,
                             @Nullable  Account account, @Nullable String comment, @Nullable Boolean invoiced) {
        super(invoker, true);
        // Works on a copy so that adding the AccountDetails later does not change the bundle the
        // caller passed in.
        this.arguments = new Bundle(arguments);
        this.account = account;
        this.deviceFunctionsHandler = deviceFunctionsHandler;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    public void start() {
        // Uses the thread pool executor rather than the default serial one, so this task does not
        // wait behind other queued AsyncTasks.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        getInvoker().showProgressSpinnerScreen();
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.unableToPrepareAccountForTracking);
    }

    @Override
    protected DeviceTransactionDetails executeInBackground(Void... params) {
        // Stored back into the field so onPostExecute can build AccountDetails or pick the right
        // error for this account.
        account = retrieveAccountToCharge();
        // A null or disabled account skips the transaction and returns null, leaving
        // accessApproved false.
        if (isAbleToChargeToAccount(account)) {
            TrackingController trackingController = TrackingController.getInstance();
            DeviceTransactionDetails details = trackingController.beginDeviceTransaction(userDetails.username,
                    account.getId(), comment, invoiced);
            accessApproved = trackingController.shouldEnableDevice(
                    userDetails, details, deviceFunctionsHandler.getDeviceFunction());
            return details;
        }
        return null;
    }

    @Override
    protected void onPostExecute(DeviceTransactionDetails details) {
        super.onPostExecute(details);
        getInvoker().hideProgressSpinnerScreen();
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            logger.warn("No main activity to post-execute");
            return;
        }

        if (accessApproved) {
            double balance = details.balance;
            boolean restricted = details.isRestricted();
            AccountDetails accountDetails = new AccountDetails(account, balance, restricted, comment, invoiced);
            arguments.putParcelable(AccountDetails.class.getSimpleName(), accountDetails);
            deviceFunctionsHandler.onTransactionStarted(arguments);
        } else if (!isAbleToChargeToAccount(account)) {
            showInvalidAccountError(mainActivity, account);
        } else if (shouldLogoutOnAccessDenied()) {
            showDialogWithLogoutAction(mainActivity, getString(R.string.insufficientCreditTitle),
                    getString(R.string.insufficientCreditMessage));
        } else {
            new PaperCutAlertDialogBuilder(mainActivity).showAutoDismissModalDialog(getString(R.string.insufficientCreditTitle),
                    getString(R.string.insufficientCreditMessage));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        getInvoker().hideProgressSpinnerScreen();
    }

    private static boolean isAbleToChargeToAccount(@Nullable Account account) {
        return account != null && account.isEnabled();
    }

    /**
     * A null account restarts the activity with an error, and a disabled account shows the
     * disabled dialog with or without logout; both then cancel the task. An enabled account leaves
     * this method with no effect.
     */
    private void showInvalidAccountError(MainActivity mainActivity, Account account) {
        if (account == null) {
            mainActivity.restartDueToError(mainActivity.getString(R.string.error),
                    mainActivity.getString(R.string.noAccountSelectionOptions));
            cancel(true);
        } else if (!account.isEnabled()) {
            if (shouldLogoutOnAccessDenied()) {
                showDialogWithLogoutAction(mainActivity, getString(R.string.accountDisabledTitle),
                        getString(R.string.accountDisabled));
            } else {
                new PaperCutAlertDialogBuilder(mainActivity).showAutoDismissModalDialog(getString(R.string.accountDisabledTitle),
                        getString(R.string.accountDisabled));
            }
            cancel(true);
        }
    }

    @Nullable
    private Account retrieveAccountToCharge() {
        if (account != null) {
            if (account.isPersonalAccount()) {
                logger.debug("Account to charge is the personal account selected from account selection");
            } else {
                logger.debug("Account to charge is the {} shared account selected from account selection", account.getId());
            }
            return account;
        } else if (!TextUtils.isEmpty(userDetails.autoChargeToSharedWithId)) {
            String userAutoChargeSharedAccountId = userDetails.autoChargeToSharedWithId;
            logger.debug("Account to charge is the {} selected from user auto charge configuration", userAutoChargeSharedAccountId);
            SharedAccount sharedAccount = AccountController.getSharedAccountById(userDetails.username, userAutoChargeSharedAccountId);
            return sharedAccount == null ? null : new Account(sharedAccount);
        } else if (userDetails.canChargePersonal) {
            logger.debug("Account to charge is the personal account");
            Context context = getApplicationContext();
            if (context == null) {
                logger.error("No context to create account");
                return null;
            }
            return new Account(context);
        }

        logger.error("No chargeable account can be found");
        return null;
    }

    private void showDialogWithLogoutAction(MainActivity mainActivity, String dialogTitle, String dialogMessage) {
        // The logout is started on a separate thread so the controller call does not run on the
        // dialog's click thread.
        OnDialogSingleClickListener okActionHandler = new OnDialogSingleClickListener() {
            @Override
            public void onDialogSingleClick(DialogInterface dialog, int id) {
                new Thread(){
                    @Override
                    public void run() {
                        Controller.getInstance().logoutUser();
                    }
                }.start();
            }
        };

        new PaperCutAlertDialogBuilder(mainActivity).showAutoDismissModalDialog(
                dialogTitle, dialogMessage, R.string.logout, okActionHandler);
    }

    private boolean shouldLogoutOnAccessDenied() {
        return ScreenExitAction.getScreenExitAction(arguments) == ScreenExitAction.LOGOUT;
    }
}
