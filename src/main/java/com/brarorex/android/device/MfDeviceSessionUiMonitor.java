/*
 * Manages the MF-mode screens around device locking: when the device locks the main activity is
 * recreated, and while a lock is pending a non-cancelable dialog shows the reason. The
 * mfLockDevicePendingFragment field is the only state; non-null means the pending dialog is shown,
 * and hideLockPendingFragment clears it.
 */
package com.brarorex.android.device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.device.tracking.TrackingController;

public class MfDeviceSessionUiMonitor extends DeviceSessionUIMonitor implements TrackingController.DeviceLockingView {

    private MfLockDevicePendingFragment mfLockDevicePendingFragment;

    public MfDeviceSessionUiMonitor(MainApplication application) {
        super(application);
    }

    @Override
    protected void onDeviceLocked(MainActivity activity) {
        super.onDeviceLocked(activity);
        if (activity == null) {
            logger.warn("{}: No main activity to go back", appMode.getName());
            return;
        }
        activity.recreateActivity();
    }

    protected void displayLockPendingFragment(final MainActivity activity, int reason) {
        mfLockDevicePendingFragment = new MfLockDevicePendingFragment();
        // Must follow the fragment's creation, since addMessagesToFragment sets the arguments on
        // that field.
        addMessagesToFragment(reason);

        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // A fragment already shown under the same tag is removed in the same transaction, so only
        // one such dialog is on screen.
        final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state.
        ft.add(mfLockDevicePendingFragment, "dialog").commitAllowingStateLoss();
    }

    protected void addMessagesToFragment(int reason) {
        Bundle args = new Bundle();
        args.putInt(MfLockDevicePendingFragment.REASON_ARG, reason);
        mfLockDevicePendingFragment.setArguments(args);
    }

    protected void hideLockPendingFragment(MainActivity activity) {
        if (!isLockPendingDisplayed()) {
            return;
        }
        // Captured in a local because the field is cleared right away while the dismiss may run
        // later, once the activity is in the foreground.
        final MfLockDevicePendingFragment fragment = mfLockDevicePendingFragment;
        activity.runWhenInForeground(() -> {
             try {
                fragment.dismiss();
            } catch (Exception e) {
                logger.error("Unable to dismiss lock pending fragment", e);
            }
        });

        mfLockDevicePendingFragment = null;
    }

    @Override
    protected boolean isLockPendingDisplayed() {
        return mfLockDevicePendingFragment != null;
    }
}
