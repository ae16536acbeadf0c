/*
 * Shows the account, balance, page count, out-of-credit notice and lock status for the current
 * tracking session. The fragment registers as both the locking view and the session view of
 * TrackingController when its view is created, and unregisters on destroy or once the device
 * locks. Callbacks arrive off the UI thread and are posted to it. A permitted back press locks the
 * device on a background thread, and the LOCKED state then either recreates the activity or logs
 * out.
 */
package com.brarorex.android.tracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.PostLoginHandler;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.device.DeviceLockFailedDialog;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.tracking.TrackingController;

public class SessionProgressFragment extends TopLevelFragment implements TrackingController.DeviceLockingView, TrackingController.DeviceSessionView {

    private final DeviceLockFailedDialog deviceLockFailedDialog = new DeviceLockFailedDialog();

    private TextView balanceText;
    private TextView pagesText;
    private TextView statusText;
    private TextView outOfCreditText;
    private AccountDetails accountDetails;
    private boolean userHasAccountOptions;
    /**
     * Set only by a permitted back press, so a LOCKED state that was not caused by the user is
     * ignored.
     */
    private boolean backPressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_session_progress, container, false);

        TextView accountNameText = v.findViewById(R.id.accountNameText);
        balanceText = v.findViewById(R.id.balanceText);
        pagesText = v.findViewById(R.id.pagesText);
        outOfCreditText = v.findViewById(R.id.outOfCreditText);
        statusText = v.findViewById(R.id.statusText);

        UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        // A missing logged-in user counts as having no account options.
        userHasAccountOptions = userDetails != null && userDetails.canSelectAccount();

        Bundle args = getArguments();
        if (args == null) {

            accountDetails = null;
        }
        else {

            // The account details are read from the arguments under AccountDetails' simple class
            // name.
            accountDetails = args.getParcelable(AccountDetails.class.getSimpleName());
        }
        if (accountDetails != null) {

            accountNameText.setText(accountDetails.getAccount().getName());

            if (!accountDetails.isRestricted()) {

                // An unrestricted account shows a fixed label here, and updateProgress never
                // overwrites it.
                balanceText.setText(getString(R.string.unrestricted));
            }
        } else {

            logger.debug("No account details, hiding fields");

            v.findViewById(R.id.accountNameLabel).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.balanceLabel).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.pagesLabel).setVisibility(View.INVISIBLE);

            accountNameText.setVisibility(View.INVISIBLE);
            balanceText.setVisibility(View.INVISIBLE);
            pagesText.setVisibility(View.INVISIBLE);
        }

        TrackingController trackingController = TrackingController.getInstance();
        // The text fields must be bound above before these two calls, since both write to them;
        // the current state is applied once before registering for changes.
        handleLockState(trackingController.getLockState());
        updateProgress();
        trackingController.setDeviceLockingView(this);
        trackingController.setDeviceSessionView(this);

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterAsTrackingView();
    }

    @Override
    public String getTitle() {

        return getString(R.string.sessionProgressTitle);
    }

    @Override
    protected boolean onBackPressed() {

        Controller controller = Controller.getInstance();
        if (controller.isSafeToChangeLockState()) {

            logger.debug("Back pressed");

            backPressed = true;

            // lockDevice runs on a new thread so the UI thread is not blocked. A
            // ConnectionException restarts with its message and no title.
            new Thread() {

                @Override
                public void run() {

                    try {

                        TrackingController trackingController = TrackingController.getInstance();
                        trackingController.lockDevice();
                    } catch (ConnectionException ce) {

                        logger.error("Failed to upload device transaction to server", ce);
                        restartDueToError(null, ce.getMessage());
                    }
                }
            }.start();
        } else {

            logger.debug("Ignoring back pressed as the lock state cannot be changed");
        }

        // Returning true consumes every back press, including the ignored ones.
        return true;
    }

    @Override
    public void onLockStateChanged(TrackingController.LockState lockState) {

        runOnUiThread(() -> handleLockState(lockState));
    }

    @Override
    public void onLockRetryWaitStarted() {

        runOnUiThread(() -> {
            logger.debug("Handling lock retry wait started");
            // The dialog is dismissed by onLockRetryWaitCompleted or by the RETRIEVING_INFO state.
            deviceLockFailedDialog.show(getContext());
        });
    }

    @Override
    public void onLockRetryWaitCompleted() {

        runOnUiThread(() -> {
            logger.debug("Handling lock retry wait completed");
            deviceLockFailedDialog.dismiss();
        });
    }

    @Override
    public void updateSession() {

        runOnUiThread(this::updateProgress);
    }

    private void goBack() {

        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {

            logger.warn("No main activity to go back");
        } else {

            mainActivity.recreateActivity();
        }
    }

    private void onDeviceLocked() {

        // Unregistering comes first so no further lock or session callbacks reach this fragment,
        // whichever branch follows.
        unregisterAsTrackingView();

        if (!backPressed) {

            logger.debug("Performing no action on device lock as user did not press back to trigger lock");
            return;
        }

        // The flag is cleared so a repeated LOCKED does nothing.
        backPressed = false;

        if (hasScreenToGoBackTo()) {

            logger.debug("Going back to first screen after login");
            goBack();
        } else {

            logger.debug("Performing logout on device locked");
            logout();
        }
    }

    private void handleLockState(TrackingController.LockState lockState) {

        // A null context means the fragment is not attached, and getString would fail.
        if (getContext() == null) {

            logger.warn("Ignoring lock state {}, context is null", lockState);
            return;
        }

        logger.debug("Handling lock state {}", lockState);

        // A null status makes setText show nothing. That happens for LOCKED, and for UNLOCKED or
        // an unknown state when there is no screen to go back to.
        String status = null;

        switch (lockState) {

            case UNLOCKED:
                if (hasScreenToGoBackTo()) {

                    status = getString(R.string.backForOptions);
                }
                break;
            case WAITING_FOR_JOB_TO_COMPLETE:
                status = getString(R.string.waitingForJob);
                break;
            case COMPLETING_TRANSACTION:
            case LOCKING:
                status = getString(R.string.wait);
                break;
            case LOCKED:
                onDeviceLocked();
                break;
            case RETRIEVING_INFO:
                deviceLockFailedDialog.dismiss();
                status = getString(R.string.retrievingInfo);
                break;
            default:
                logger.error("Unexpected state, treating as unlocked");
                if (hasScreenToGoBackTo()) {

                    status = getString(R.string.backForOptions);
                }
                break;
        }

        statusText.setText(status);
    }

    private boolean hasScreenToGoBackTo() {

        // There is somewhere to go back to when the user can pick an account or a main menu is
        // required after login.
        return userHasAccountOptions || PostLoginHandler.isMainMenuRequired();
    }

    private void unregisterAsTrackingView() {

        TrackingController trackingController = TrackingController.getInstance();
        trackingController.clearDeviceLockingView(this);
        trackingController.clearDeviceSessionView(this);
    }

    private void updateProgress() {

        // Without account details the progress fields were hidden in onCreateView, so there is
        // nothing to update.
        if (accountDetails == null) {

            logger.debug("No account details, ignoring progress update");
            return;
        }

        TrackingController trackingController = TrackingController.getInstance();
        TrackingController.SessionProgress progress = trackingController.getSessionProgress();

        if (accountDetails.isRestricted()) {

            balanceText.setText(GlobalConfig.getInstance().formatBalance(progress.getBalance()));
        }
        pagesText.setText(String.valueOf(progress.getTotalPages()));

        // GONE removes the notice from the layout instead of leaving a blank space.
        outOfCreditText.setVisibility(progress.isCurrentJobOutOfCredit() ? View.VISIBLE : View.GONE);
    }
}
