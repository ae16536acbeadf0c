/*
 * Logs the user out of the device by broadcasting a logout request, then blocks the calling thread
 * until the device answers and its login state shows logged out. At most one request is sent at a
 * time: concurrent callers skip sending and wait on the same in-progress flag, which onReceive
 * clears when the logout response arrives. The response's RESULT extra, held in logoutResult,
 * decides failure before the login-state check runs.
 */
package com.brarorex.ricoh.ssdk.auth.logout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.android.common.ProgressOverlay;
import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.PlatformImpl;
import com.brarorex.ricoh.ssdk.auth.state.LoginState;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutInitiator extends BroadcastReceiver
{
    private static final Logger logger = LoggerFactory.getLogger(LogoutInitiator.class);

    private final AtomicBoolean logoutResult = new AtomicBoolean(false);
    private final AtomicBoolean isLogoutInProgress = new AtomicBoolean(false);
    private final Context context;
    private final ProgressOverlay progressOverlay;
    private final LoginState loginState;

    public LogoutInitiator(Context context, ProgressOverlay progressOverlay, LoginState loginState)
    {
        this.context = context;
        this.progressOverlay = progressOverlay;
        this.loginState = loginState;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        logoutResult.set(intent.getBooleanExtra("RESULT", false));
        logger.debug("::onReceive action={} isLogoutSuccessful={}", action, logoutResult.get());

        if (StringUtils.equals(action, "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_RES_LOGOUT"))
        {
            isLogoutInProgress.set(false);
            progressOverlay.hide(context);
        }
    }

    public Platform.LockResult logout()
    {
        // Only the caller that flips the flag shows the overlay, marks the device locked and sends
        // the request; the others fall through to the shared wait.
        if (isLogoutInProgress.compareAndSet(false, true))
        {
            logger.debug("Logging out user from device");
            progressOverlay.display(null);
            PlatformImpl.onDeviceLocked(context);
            sendLogoutBroadcast();
        }
        else
        {
            logger.debug("Device logout already in progress - waiting for logout to finish");
        }

        if (!isDeviceAuthStateChangedToLoggedOut())
        {
            return Platform.LockResult.createFailedResult();
        }

        logger.debug("Device logout completed");
        return Platform.LockResult.createSuccessResult();
    }

    private boolean isDeviceAuthStateChangedToLoggedOut()
    {
        // Polls once a second with no upper bound; the wait ends only when onReceive gets the
        // logout response.
        while(isLogoutInProgress.get())
        {
            Controller.sleep(1000);
        }

        if (!logoutResult.get())
        {
            logger.error("Device logout failed");
            return false;
        }

        // Wait up to 10 seconds for the device to report the user as logged out
        int tryCount = 10;
        while (loginState.isLoggedIn())
        {
            // Post-decrement: if the user is still logged in after ten one-second sleeps, tryCount
            // is 0 here, the test passes and tryCount becomes -1. If logout is seen after k
            // sleeps, the loop exits with tryCount = 10 - k, which is never negative.
            if (tryCount-- <= 0)
            {
                break;
            }
            Controller.sleep(1000);
        }
        // -1 is reachable only through the break above, so this check tells a timeout apart from a
        // success on the last try.
        if (tryCount < 0)
        {
            logger.error("Device logout failed: could not log out after 10s");
            return false;
        }

        return true;
    }

    private void sendLogoutBroadcast()
    {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.REQ_LOGOUT");
        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);
    }
}
