/*
 * Drives the device-lock UI from TrackingController lock states. start() first raises a one-time
 * out-of-credit alert if needed. Unless the device is already locked, it then applies the current
 * state and registers itself to receive later changes. Every state is acted on inside the main
 * activity's UI thread: locking states show a progress spinner or a lock-pending dialog fragment,
 * and LOCKED deregisters the monitor and hides both. The lockPendingFragment reference serves as
 * the "displayed" flag, and zeroStopNotified lets the out-of-credit notice be claimed at most once
 * per monitor.
 */
package com.brarorex.android.device.pmitc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.TrackingController;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmitcDeviceSessionUiMonitor implements TrackingController.DeviceLockingView {

    private static final Logger logger = LoggerFactory.getLogger(PmitcDeviceSessionUiMonitor.class);
    private final MainApplication application;
    private PmitcLockDevicePendingFragment lockPendingFragment;
    /**
     * Set once by zeroStopNotificationRequired and never reset, so the out-of-credit notice is
     * shown at most once.
     */
    private final AtomicBoolean zeroStopNotified = new AtomicBoolean(false);

    public PmitcDeviceSessionUiMonitor(MainApplication application) {
        this.application = application;
    }

    public void start() {
        // The check has a side effect: because of short-circuiting it is only evaluated when no
        // logout is running, and a true result claims the flag, so later lock states will not show
        // the out-of-credit message again.
        if (!Controller.getInstance().isLogoutInProgress() && zeroStopNotificationRequired()) {
            displayJobHasBeenZeroStopped();
        }

        // If the device is already LOCKED, the monitor never registers and receives no further
        // callbacks.
        if (TrackingController.getInstance().getLockState() != TrackingController.LockState.LOCKED) {
            TrackingController trackingController = TrackingController.getInstance();
            // The current state is applied before registering, so the UI reflects it even if no
            // change ever arrives.
            handleLockState(trackingController.getLockState());
            trackingController.setDeviceLockingView(this);
        }
    }

    @Override
    public void onLockStateChanged(TrackingController.LockState lockState) {
        handleLockState(lockState);
    }

    @Override
    public void onLockRetryWaitStarted() {
        MainActivity activity = application.getMainActivity();
        if (activity == null) {
            logger.warn("Cannot handle onLockRetryWaitStarted - activity attached to application is null");
            return;
        }
        // If a lock-pending fragment is already showing, this request does nothing and the earlier
        // message stays.
        activity.runOnUiThread(() -> displayLockPending(R.string.waitingForJob, activity));
    }

    private void handleLockState(TrackingController.LockState lockState) {
        logger.debug("Handling lock state {}", lockState);
        MainActivity activity = application.getMainActivity();
        if (activity == null) {
            logger.warn("Cannot handle lock state - activity attached to application is null");
            return;
        }

        activity.runOnUiThread(() -> {
            switch (lockState) {
                case LOCKING:
                case RETRIEVING_INFO:
                case COMPLETING_TRANSACTION:
                    // Returns true only the first time the current job is out of credit; later
                    // calls fall through to the spinner branch.
                    if (zeroStopNotificationRequired()) {
                        displayLockPending(R.string.outOfCredit, activity);
                    } else {
                        activity.showProgressSpinnerScreen();

                        // Once the out-of-credit notice has been claimed, any lock-pending
                        // fragment already shown is left up beside the spinner instead of being
                        // dismissed.
                        if (!zeroStopNotified.get()) {
                            hideLockPendingFragment(activity);
                        }
                    }
                    break;
                case WAITING_FOR_JOB_TO_COMPLETE:
                    displayLockPending(R.string.waitingForJob, activity);
                    break;
                case LOCKED:
                    onDeviceLocked(activity);
                    break;
                default:
                    break;
            }
        });
    }

    private boolean zeroStopNotificationRequired() {
        // compareAndSet runs only when the job is out of credit, and only one caller across
        // threads can win it.
        return TrackingController.getInstance().getSessionProgress().isCurrentJobOutOfCredit() &&
                zeroStopNotified.compareAndSet(false, true);
    }

    private void displayLockPending(int messageResource, MainActivity activity) {
        // An existing fragment is not replaced, so a later call with a different message is
        // ignored.
        if (isLockPendingDisplayed()) {
            return;
        }

        activity.hideProgressSpinnerScreen();
        displayLockPendingFragment(activity, messageResource);
    }

    /**
     * Used after zero stopper
     */
    private void displayJobHasBeenZeroStopped() {
        MainActivity activity = application.getMainActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> new PaperCutAlertDialogBuilder(activity).showAutoDismissModalDialog("", application.getBaseContext().getString(R.string.outOfCredit)));
        }
    }

    private void displayLockPendingFragment(MainActivity activity, int reason) {
        lockPendingFragment = new PmitcLockDevicePendingFragment();
        addMessagesToFragment(reason);

        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed in the same transaction, so only one
        // such dialog is shown.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        lockPendingFragment.show(ft, "dialog");
    }

    private void addMessagesToFragment(int reason) {
        Bundle bundle = new Bundle();
        // The message resource id reaches the fragment as the "reason" argument.
        bundle.putInt("reason", reason);
        lockPendingFragment.setArguments(bundle);
    }

    private void onDeviceLocked(MainActivity activity) {
        // Deregistering first stops further lock-state callbacks from reaching this monitor after
        // locking.
        TrackingController.getInstance().clearDeviceLockingView(this);
        activity.hideProgressSpinnerScreen();
        hideLockPendingFragment(activity);
    }

    private void hideLockPendingFragment(MainActivity activity) {
        if (isLockPendingDisplayed()) {
            // The field is copied because it is cleared right away while the dismiss runs later,
            // once the activity is in the foreground; clearing it early lets a new lock-pending
            // fragment be shown before that deferred dismiss runs.
            final PmitcLockDevicePendingFragment fragment = lockPendingFragment;
            activity.runWhenInForeground(() -> {
                try {
                    fragment.dismiss();
                } catch (Exception ex) {
                    logger.error("Unable to dismiss lock pending fragment", ex);
                }
            });

            lockPendingFragment = null;
        }
    }

    private boolean isLockPendingDisplayed() {
        return lockPendingFragment != null;
    }

    @Override
    public void onLockRetryWaitCompleted() {
    }
}
