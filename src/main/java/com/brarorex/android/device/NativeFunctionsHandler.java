/*
 * Starts native device functions after a transaction has begun. Depending on tracking
 * configuration it either shows the account confirmation screen with the same arguments or unlocks
 * the device straight away. Unlocking first registers an on-resume callback on the activity and
 * then asks TrackingController to unlock. In MF mode the callback shows session progress when
 * account confirmation is on and otherwise runs MfUnlockedOnResumeCallback; other modes run
 * PmitcUnlockedOnResumeCallback.
 */
package com.brarorex.android.device;

import android.os.Bundle;

import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.android.device.pmitc.PmitcUnlockedOnResumeCallback;
import com.brarorex.android.tracking.SessionProgressFragment;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.DeviceFunction;
import com.brarorex.device.controller.NativeFunctions;
import com.brarorex.device.tracking.TrackingController;

import javax.annotation.Nonnull;

public class NativeFunctionsHandler extends DeviceFunctionsHandler {

    private final MainActivity activity;

    public NativeFunctionsHandler(@Nonnull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public DeviceFunction getDeviceFunction() {
        return new NativeFunctions();
    }

    @Override
    public void onTransactionStarted(Bundle arguments) {
        TrackingController trackingController = TrackingController.getInstance();

        if (trackingController.isShowAccountConfirmation()) {
            // Show account confirm screen if tracking is configured to do so
            AccountConfirmationFragment goToAccountConfirmScreen = new AccountConfirmationFragment();
            goToAccountConfirmScreen.setArguments(arguments);
            activity.showFragment(goToAccountConfirmScreen);
        } else {
            unlockDevice(activity, arguments);
        }
    }

    /**
     * Untracked use skips the confirmation check and unlocks directly.
     */
    protected void handleUntracked(Bundle arguments) {
        unlockDevice(activity, arguments);
    }

    static void unlockDevice(@Nonnull MainActivity activity, Bundle arguments) {
        // The resume callback is set before the unlock is requested, so it is already in place
        // when the activity next resumes.
        setFragmentToShowOnResume(activity, arguments);

        TrackingController trackingController = TrackingController.getInstance();
        trackingController.unlockDevice();
    }

    private static void setFragmentToShowOnResume(@Nonnull MainActivity activity, Bundle arguments) {
        Controller controller = Controller.getInstance();
        // The cast assumes the activity's application is a MainApplication.
        activity.setOnResumeCallback(controller.getAppMode() == AppMode.MF?
                getMfUnlockedOnResumeCallback(activity, arguments) : new PmitcUnlockedOnResumeCallback((MainApplication) activity.getApplication()));
    }

    private static Runnable getMfUnlockedOnResumeCallback(@Nonnull MainActivity activity, Bundle arguments) {
        TrackingController trackingController = TrackingController.getInstance();
        // With account confirmation on, the resume only shows session progress with the same
        // arguments, and the MF lock-on-resume check is not run.
        if (trackingController.isShowAccountConfirmation()) {
            return () -> {
                SessionProgressFragment showSessionProgress = new SessionProgressFragment();
                showSessionProgress.setArguments(arguments);
                activity.showFragment(showSessionProgress);
            };
        }
        return new MfUnlockedOnResumeCallback((MainApplication) activity.getApplication());
    }
}
