/*
 * Mirrors the tracking controller's device lock progress on screen. start shows an out-of-credit
 * alert if needed and, unless the device is already locked, handles the current lock state and
 * registers itself as the locking view, after which state changes and retry waits arrive as
 * callbacks. Each state is handled on the UI thread: waiting for a job shows the lock pending
 * fragment, the locking-related states show a spinner or an out-of-credit notice, and LOCKED
 * unregisters, hides the spinner and dismisses the fragment. zeroStopNotified makes the
 * out-of-credit notice appear at most once per instance.
 */
package com.brarorex.android.device;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.device.pmitc.PmitcLockDevicePendingFragment;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.tracking.TrackingController;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSessionUIMonitor implements TrackingController.DeviceLockingView
{
    protected static final Logger logger = LoggerFactory.getLogger(DeviceSessionUIMonitor.class);

    /**
     * Set once by zeroStopNotificationRequired and never reset in this class, so an out-of-credit
     * job is announced only once per monitor.
     */
    protected final AtomicBoolean zeroStopNotified = new AtomicBoolean(false);
    protected final MainApplication application;
    protected final AppMode appMode;

    /**
     * Non-null only while this monitor has a lock pending fragment up; displayLockPending checks
     * it to avoid adding a second one.
     */
    protected PmitcLockDevicePendingFragment lockPendingFragment;

    public DeviceSessionUIMonitor(final MainApplication application)
    {
        this.application = application;
        // Read once at construction; this class only logs it.
        appMode = Controller.getInstance().getAppMode();
    }

    public void start()
    {
        logger.debug("AppMode is: {}", appMode);

        //Check for the case where the User has been zero-stopped
        if (!Controller.getInstance().isLogoutInProgress() && zeroStopNotificationRequired())
        {
            // Logout is checked first, so the one-time flag is not used up while logging out and
            // this alert is not shown.
            displayJobHasBeenZeroStopped();
        }

        // When the device is already locked, this monitor is not registered as the locking view.
        if (TrackingController.getInstance().getLockState() != TrackingController.LockState.LOCKED)
        {
            final TrackingController trackingController = TrackingController.getInstance();
            handleLockState(trackingController.getLockState());
            trackingController.setDeviceLockingView(this);
        }

    }

    @Override
    public void onLockStateChanged(final TrackingController.LockState newLockState)
    {
        handleLockState(newLockState);
    }

    @Override
    public void onLockRetryWaitCompleted()
    {
        // No action required
    }

    @Override
    public void onLockRetryWaitStarted()
    {
        final MainActivity activity = application.getMainActivity();
        if (activity == null)
        {
            logger.warn("Cannot handle onLockRetryWaitStarted - activity attached to application is null");
            return;
        }

        // A retry wait reuses the waiting-for-job message.
        activity.runOnUiThread(() -> displayLockPending(R.string.waitingForJob, activity));
    }

    protected void handleLockState(final TrackingController.LockState lockState)
    {
        logger.debug("Handling lock state {}", lockState);

        final MainActivity activity = application.getMainActivity();
        if (activity == null)
        {
            logger.warn("Cannot handle lock state - activity attached to application is null");
            return;
        }

        // UI changes are posted to the UI thread so this method can be called from any thread.
        activity.runOnUiThread(() -> {
            switch (lockState)
            {
                case WAITING_FOR_JOB_TO_COMPLETE:
                    displayLockPending(R.string.waitingForJob, activity);
                    break;
                case LOCKING:
                case RETRIEVING_INFO:
                case COMPLETING_TRANSACTION:
                    // The first time an out-of-credit job is seen, its notice replaces the
                    // spinner; later calls get false and show the spinner instead.
                    if (zeroStopNotificationRequired())
                    {
                        displayLockPending(R.string.outOfCredit, activity);
                    }
                    else
                    {
                        activity.showProgressSpinnerScreen();

                        // Once the out-of-credit notice has been shown, it stays up through the
                        // remaining locking states until LOCKED dismisses it.
                        if (!zeroStopNotified.get()) hideLockPendingFragment(activity);
                    }
                    break;

                case LOCKED:
                    onDeviceLocked(activity);
                    break;
            }
        });
    }

    protected boolean zeroStopNotificationRequired()
    {
        // compareAndSet makes this true at most once: two checks for the same out-of-credit job
        // give true, then false, and a job with credit leaves the flag unset.
        return TrackingController.getInstance().getSessionProgress().isCurrentJobOutOfCredit() &&
                zeroStopNotified.compareAndSet(false, true);
    }

    protected void displayLockPending(final int reason, final MainActivity activity)
    {
        // Only one fragment is shown at a time, so a later reason is ignored until the current
        // fragment is hidden.
        if (isLockPendingDisplayed()) return;

        activity.hideProgressSpinnerScreen();

        displayLockPendingFragment(activity, reason);
    }

    protected void displayJobHasBeenZeroStopped()
    {
        final MainActivity activity = application.getMainActivity();
        if (activity != null)
        {
            activity.runOnUiThread(() ->
                    new PaperCutAlertDialogBuilder(activity)
                            .showAutoDismissModalDialog("",
                                    application.getBaseContext().getString(R.string.outOfCredit),
                                    R.string.btnOK,
                                    new OnDialogSingleClickListener()
                                    {
                                        @Override
                                        public void onDialogSingleClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            // Pressing OK locks the device on a separate thread,
                                            // away from the UI thread; a ConnectionException
                                            // restarts the controller.
                                            new Thread()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        TrackingController.getInstance().lockDevice();
                                                    }
                                                    catch (ConnectionException e)
                                                    {
                                                        logger.error("failed to upload device transaction to server", e);
                                                        Controller.getInstance().restart();
                                                    }
                                                }
                                            }.start();
                                        }
                                    })
            );
        }
    }

    protected void displayLockPendingFragment(final MainActivity activity, final int reason)
    {
        lockPendingFragment = new PmitcLockDevicePendingFragment();
        addMessagesToFragment(reason);

        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Any fragment already tagged "dialog" is removed so only one lock pending fragment stays
        // attached.
        final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, at the cost of losing it if that state is restored.
        transaction.add(lockPendingFragment, "dialog").commitAllowingStateLoss();
    }

    protected void addMessagesToFragment(final int reason)
    {
        final Bundle bundle = new Bundle();

        // Set reason for the lock
        bundle.putInt("reason", reason);

        lockPendingFragment.setArguments(bundle);
    }

    protected void onDeviceLocked(final MainActivity activity)
    {
        // Unregisters this monitor once locking has finished, before clearing the screen.
        TrackingController.getInstance().clearDeviceLockingView(this);
        activity.hideProgressSpinnerScreen();
        hideLockPendingFragment(activity);
    }

    protected void hideLockPendingFragment(final MainActivity activity)
    {
        if (isLockPendingDisplayed())
        {
            // Keep a reference, as the field is cleared before the dismissal may run
            final PmitcLockDevicePendingFragment fragmentToDismiss = lockPendingFragment;
            // Dismissal waits until the activity is in the foreground, and exceptions from dismiss
            // are logged rather than thrown.
            activity.runWhenInForeground(() -> {
                try
                {
                    fragmentToDismiss.dismiss();
                }
                catch (Exception e)
                {
                    logger.error("Unable to dismiss lock pending fragment", e);
                }
            });

            // Cleared at once so a later displayLockPending can add a new fragment even before the
            // deferred dismissal runs.
            lockPendingFragment = null;
        }
    }

    protected boolean isLockPendingDisplayed()
    {
        return lockPendingFragment != null;
    }
}
