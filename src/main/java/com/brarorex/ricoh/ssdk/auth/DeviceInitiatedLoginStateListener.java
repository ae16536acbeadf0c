/*
 * Keeps the app in step with logins and logouts made on the device itself, gated by the
 * TrackingController's lock state. A device logout, in both its starting and its finished phase,
 * is acted on only while the state is UNLOCKED. A device login by a non-admin is answered by
 * logging out of the app, but only while the state is LOCKED and no unlock is in progress. Logout
 * work runs on AsyncTask's background executor, so those callbacks return at once.
 */
package com.brarorex.ricoh.ssdk.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.ricoh.ssdk.PlatformImpl;
import com.brarorex.ricoh.ssdk.auth.logout.LogoutInitiator;
import com.brarorex.ricoh.ssdk.auth.state.LoginState;
import com.brarorex.ricoh.ssdk.auth.state.LoginStateChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInitiatedLoginStateListener implements LoginStateChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInitiatedLoginStateListener.class);

    private final Context context;
    private final LogoutInitiator logoutInitiator;
    private final LoginState loginState;

    public DeviceInitiatedLoginStateListener(final Context context, final LogoutInitiator logoutInitiator, final LoginState loginState) {
        this.context = context;
        this.logoutInitiator = logoutInitiator;
        this.loginState = loginState;
    }

    @Override
    public boolean notifyForAdminUser() {
        // Returns true, unlike PaperCutAaaProvider; admins are still kept out of onLogin by
        // shouldHandleLogin.
        return true;
    }

    @Override
    public void onLoggingOut() {
        if (shouldHandleLogout()) {
            logger.debug("Device initiated logging out");
            // Runs on the calling thread, unlike onLogout and onLogin, which hand their work to
            // AsyncTask.
            PlatformImpl.onDeviceLocked(context);
        }
    }

    @Override
    public void onLogout() {
        if (shouldHandleLogout()) {
            logger.debug("Device initiated logout - logging out of app");
            AsyncTask.execute(() -> Controller.getInstance().logoutUser());
        }
    }

    @Override
    public void onLogin() {
        if (shouldHandleLogin()) {
            logger.debug("Device initiated login - logging out of app");
            AsyncTask.execute(logoutInitiator::logout);
        }
    }

    /**
     * A device initiated logout is only handled while the lock state is
     * 'UNLOCKED'.
     */
    public static boolean shouldHandleLogout() {
        TrackingController instance = TrackingController.getInstance();
        // Static, so it needs no listener instance; any state other than UNLOCKED makes both
        // logout callbacks do nothing.
        return TrackingController.LockState.UNLOCKED.equals(instance.getLockState());
    }

    /**
     * Have to check we're not currently trying to unlock
     */
    private boolean shouldHandleLogin() {
        TrackingController instance = TrackingController.getInstance();
        // For example, a non-admin login while LOCKED with no unlock running is handled, while the
        // same login during an unlock is ignored; for an admin, the TrackingController state is
        // not consulted.
        return !loginState.isAdmin() && !instance.isUnlockInProgress()
                && TrackingController.LockState.LOCKED.equals(instance.getLockState());
    }
}
