/*
 * Runs when the main activity resumes after an MF unlock. Nothing happens without a logged-in
 * user. While the unlock is still in progress, a fresh copy of this callback is registered for the
 * next resume. Once it has finished, a new MfDeviceSessionUiMonitor is started and the device is
 * locked, unless the current job is out of credit or a logout is under way.
 */
package com.brarorex.android.device;

import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.tracking.TrackingController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nonnull;

public class MfUnlockedOnResumeCallback implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(MfUnlockedOnResumeCallback.class);
    private final MainApplication application;

    public MfUnlockedOnResumeCallback(@Nonnull MainApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        if (!Controller.getInstance().isUserLoggedIn()) {
            return;
        }

        TrackingController trackingController = TrackingController.getInstance();
        if (trackingController.isUnlockInProgress()) {
            // Unlock not finished yet: set up this callback again for the next resume
            MainActivity activity = application.getMainActivity();
            // Without a main activity the callback is not registered again, so no further check
            // happens on later resumes.
            if (activity != null) {
                logger.debug("device still unlocking, ignore and register this handler again.");
                activity.setOnResumeCallback(new MfUnlockedOnResumeCallback(application));
            }
        } else {
            DeviceSessionUIMonitor deviceSessionUIMonitor = new MfDeviceSessionUiMonitor(application);
            deviceSessionUIMonitor.start();
            lockDevice(trackingController.getSessionProgress().isCurrentJobOutOfCredit());
        }
    }

    private void lockDevice(boolean lockingLongJob) {
        Controller controller = Controller.getInstance();
        boolean isLogoutInProgress = controller.isLogoutInProgress();
        if (lockingLongJob || isLogoutInProgress) {
            // Stay unlocked while a logout is in progress or the current job is out of credit
            return;
        }

        //
        // Otherwise, lock the device
        //
        new Thread() {
            @Override
            public void run() {
                try {
                    TrackingController.getInstance().lockDevice();
                } catch (ConnectionException e) {
                    logger.error("Failed to upload device transaction to server", e);
                    Controller.getInstance().restart();
                }
            }
        }.start();
    }
}
