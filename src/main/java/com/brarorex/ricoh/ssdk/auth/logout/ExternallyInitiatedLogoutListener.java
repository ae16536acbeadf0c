/*
 * Reacts to device auth-state changes by logging out the app's user when the device starts a
 * logout that neither the Controller nor the tracking lock began. The first matching notification
 * shows the progress overlay and runs Controller.logoutUser on a background thread. The
 * progressBeingDisplayed flag stops repeat invocations while the same device logout stays in
 * progress. A later notification showing no logout in progress clears the flag and hides the
 * overlay.
 */
package com.brarorex.ricoh.ssdk.auth.logout;

import com.brarorex.android.common.MainApplication;
import com.brarorex.android.common.ProgressOverlayService;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.device.util.SimpleLoggerFactory;
import com.brarorex.ricoh.ssdk.auth.state.AuthStateListener;
import com.brarorex.ricoh.ssdk.auth.state.DeviceAuthStateReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class ExternallyInitiatedLogoutListener implements AuthStateListener {

    private static final Logger logger = SimpleLoggerFactory.getLogger(ExternallyInitiatedLogoutListener.class);

    /**
     * True from the moment this listener starts a logout until the receiver reports the logout
     * finished; atomic so check-and-set is one step.
     */
    private AtomicBoolean progressBeingDisplayed = new AtomicBoolean(false);

    @Override
    public void notifyState(DeviceAuthStateReceiver authStateReceiver) {
        // Hiding comes first, so a notification that ends one logout resets the flag before a new
        // logout can be considered.
        if (!authStateReceiver.isLogoutInProgress() && progressBeingDisplayed.get()) {
            progressBeingDisplayed.set(false);
            ProgressOverlayService.setVisible(MainApplication.getContext(), false);
        }

        if (shouldInvokeLogout(authStateReceiver)) {
            initiateLogout();
        }
    }

    /**
     * compareAndSet is last, so the short-circuit leaves the flag untouched unless every other
     * condition holds, and only one caller can win it.
     */
    private boolean shouldInvokeLogout(DeviceAuthStateReceiver authStateReceiver) {
        //only attempt to logout when the following conditions are met:
        //      1. the device logout was not initiated from the UI
        //		2. a user is still logged into the native UI
        //		3. logout has not been invoked before
        return authStateReceiver.isLogoutInProgress()
                && deviceLogoutInitiatedExternally()
                && Controller.getInstance().isUserLoggedIn()
                && progressBeingDisplayed.compareAndSet(false, true);
    }

    private void initiateLogout() {
        logger.debug("Logging out user due to externally initiated device logout");

        ProgressOverlayService.setVisible(MainApplication.getContext(), true);
        new Thread(){
            @Override
            public void run() {
                Controller.getInstance().logoutUser();
            }
        }.start();
    }

    /**
     * A logout counts as external only when the Controller is not logging out and no tracking lock
     * is in progress.
     */
    private boolean deviceLogoutInitiatedExternally() {
        return !Controller.getInstance().isLogoutInProgress()
                && !TrackingController.getInstance().isLockInProgress();
    }
}
