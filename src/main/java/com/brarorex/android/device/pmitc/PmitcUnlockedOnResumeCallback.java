/*
 * Runs as the main activity's on-resume callback once a device unlock has been started, and only
 * acts when a user is logged in. While the unlock is still in progress, it registers a fresh copy
 * of itself for the next resume. Otherwise it starts a DeviceSessionUIMonitor. It then either
 * shows the print release screen, or locks the device on a background thread behind a progress
 * spinner. All state it reads comes from the Controller and TrackingController singletons.
 */
package com.brarorex.android.device.pmitc;

import com.brarorex.android.common.EnabledFunctions;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainApplication;
import com.brarorex.android.common.ScreenExitAction;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.device.DeviceSessionUIMonitor;
import com.brarorex.android.release.PrintReleaseFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.tracking.TrackingController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmitcUnlockedOnResumeCallback implements Runnable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final MainApplication application;

    public PmitcUnlockedOnResumeCallback(MainApplication application) {
        this.application = application;
    }

    @Override
    public void run() {

        if (!Controller.getInstance().isUserLoggedIn()) {
            // no user logged in, nothing to do
            return;
        }

        if (TrackingController.getInstance().isUnlockInProgress()) {
            MainActivity activity = application.getMainActivity();
            // With no main activity, nothing is re-registered, so the rest of this callback never
            // runs for this unlock.
            if (activity != null) {
                logger.debug("device still unlocking, ignore and register this handler again.");
                // unlocking still in progress, try again on the next resume
                activity.setOnResumeCallback(new PmitcUnlockedOnResumeCallback(application));
            }
        } else {

            new DeviceSessionUIMonitor(application).start();

            boolean logoutInProgress = Controller.getInstance().isLogoutInProgress();
            boolean outOfCredit = TrackingController.getInstance().getSessionProgress().isCurrentJobOutOfCredit();
            // Example: not logging out but out of credit gives displayWait true, so the spinner is
            // shown and the device is locked. Logging out also gives true, but then neither branch
            // runs.
            boolean displayWait = logoutInProgress || outOfCredit || EnabledFunctions.hasIntegratedScanning();

            if (!displayWait) {
                displayPrintRelease();
            } else if(!logoutInProgress) {
                // no spinner while logging out, otherwise show one while the device is locked

                final MainActivity activity = application.getMainActivity();
                if (activity != null) {
                    activity.runWhenInForeground(activity::showProgressSpinnerScreen);
                }

                // lockDevice may block, so it must stay off the thread that calls run().
                Thread uploadThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // this could block, so it runs on a background thread
                            TrackingController.getInstance().lockDevice();
                        } catch (ConnectionException e) {
                            // If the upload fails, the controller restart handles the reset. The
                            // finally block below still hides the spinner after the return.
                            logger.error("Failed to upload device transaction to server, will restart", e);
                            // just restart via controller, that will handle the rest of the reset
                            Controller.getInstance().restart();
                            return;
                        } finally {
                            // activity is the instance captured when the spinner was shown, so the
                            // same one hides it. When it was null, no spinner was shown and there
                            // is nothing to hide.
                            if (activity != null) {
                                activity.runWhenInForeground(activity::hideProgressSpinnerScreen);
                            }
                        }

                    }
                };
                uploadThread.start();

            }

        }
    }

    private void displayPrintRelease() {
        PrintReleaseFragment printReleaseFragment = new PrintReleaseFragment();
        // The logout screen-exit argument tells the print release screen to log out when it is
        // left.
        printReleaseFragment.setArguments(ScreenExitAction.createLogoutScreenExitArgument());

        showFragment(printReleaseFragment);
    }

    private void showFragment(final TopLevelFragment fragment) {
        MainActivity activity = application.getMainActivity();
        // With no main activity, the fragment is simply not shown.
        if (activity != null) {
            activity.showFragment(fragment);
        }
    }

}
