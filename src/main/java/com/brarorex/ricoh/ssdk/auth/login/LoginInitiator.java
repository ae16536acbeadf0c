/*
 * Drives a device login for one user. initiate stores the credentials, starts a timeout on a
 * private handler thread, shows a progress overlay and listens for auth-screen state. The login
 * request is broadcast only once the device reports the screen unrestricted. The device's reply
 * arrives through onReceive: success sets permissions, marks the device unlocked and tears
 * everything down, while failure or the timeout tears down and asks the controller for an app
 * restart. cleanup is the single teardown path and does nothing once the handler is gone, so
 * success, failure and timeout can race without a double teardown.
 */
package com.brarorex.ricoh.ssdk.auth.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.brarorex.android.common.ProgressOverlay;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.ricoh.ssdk.PlatformImpl;
import com.brarorex.ricoh.ssdk.R;
import com.brarorex.ricoh.ssdk.auth.permissions.UserPermissionsNotifier;
import com.brarorex.ricoh.ssdk.auth.state.AuthScreenDisplayState;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;
import com.brarorex.util.Redact;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginInitiator extends BroadcastReceiver implements AuthScreenDisplayState.AuthScreenDisplayStateListener
{
    private static final Logger logger = LoggerFactory.getLogger(LoginInitiator.class);

    private final LoginBroadcastSender loginBroadcastSender = new LoginBroadcastSender();
    private final Context context;
    private final AuthScreenDisplayState authScreenDisplayState;
    private final ProgressOverlay progressOverlay;
    /**
     * Lets restartApplication issue restartRequired at most once per initiate call, even if a
     * failed reply and the timeout both fire; initiate resets it.
     */
    private final AtomicBoolean restartRequested = new AtomicBoolean(false);
    /**
     * Stays null until the first state update; sendLoginBroadcastIfReady dereferences it, which
     * works only because its one caller assigns it first.
     */
    private AtomicBoolean deviceLoginAvailable = null;
    private String username;
    /**
     * Static so isValidPassword can check it without an instance; it outlives the sent request and
     * is cleared only when cleanup calls setUser(null, null).
     */
    private static String password;
    private Handler handler;
    private final ProgressOverlay.ProgressOverlayCallback progressOverlayCallback;

    public LoginInitiator(Context context, AuthScreenDisplayState authScreenDisplayState,
            ProgressOverlay progressOverlay)
    {
        this.context = context;
        this.authScreenDisplayState = authScreenDisplayState;
        this.progressOverlay = progressOverlay;
        this.progressOverlayCallback = () -> PlatformImpl.goToDeviceHomeScreen(context);
    }

    public static boolean isValidPassword(String password)
    {
        // Returns false whenever no login is pending or after cleanup has cleared the stored
        // value, and also for a null argument.
        return LoginInitiator.password != null && LoginInitiator.password.equals(password);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        logger.debug("::onReceive action={}", action);

        if (StringUtils.equals(action, "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_RES_LOGIN"))
        {
            boolean result = intent.getBooleanExtra("RESULT", false);
            logger.debug("Login result={}", result);

            if (result)
            {
                UserPermissionsNotifier.setLoggedInUserPermissionsWithErrorReporting(context);

                PlatformImpl.onDeviceUnlocked(context);

                // cleanup also removes the pending timeout, so the timer never fires after a
                // successful login.
                cleanup(context);
            }
            else
            {
                restartApplication(context.getString(R.string.unlockDeviceRequestDeniedMessage));
            }
        }
    }

    @Override
    public void onAuthScreenDisplayStateUpdate(boolean restricted)
    {
        deviceLoginAvailable = new AtomicBoolean(!restricted);
        sendLoginBroadcastIfReady();
    }

    public void initiate(String username, String password)
    {
        restartRequested.set(false);
        setUser(username, password);
        startLoginTimer();
        progressOverlay.display(progressOverlayCallback);
        authScreenDisplayState.registerListener(this);
        // Evaluates the current state at once, so if the screen is already unrestricted the
        // request goes out without waiting for a listener callback.
        onAuthScreenDisplayStateUpdate(authScreenDisplayState.isRestricted());
    }

    private synchronized void cleanup(Context context)
    {
        // A null handler means teardown already ran or initiate never did, so repeated calls from
        // the reply and the timeout return here.
        if (handler == null)
        {
            return;
        }
        authScreenDisplayState.unregisterListener(this);
        progressOverlay.hide(context);
        setUser(null, null);
        // Pending timeout runnables are dropped before the looper quits, and the handler is nulled
        // so later cleanup calls return early.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        handler = null;
        TrackingController.getInstance().completeUnlock();
    }

    private synchronized void sendLoginBroadcastIfReady()
    {
        if (isUserWaitingToLogin())
        {
            if (deviceLoginAvailable.get())
            {
                logger.debug("Initiating login request for user {}", Redact.redactEmail(username));
                loginBroadcastSender.send(context, username, password);
                // Clearing only the username marks the request as sent. isUserWaitingToLogin turns
                // false, so later state updates do not resend, and the timeout knows a cancel is
                // needed. The password stays for isValidPassword.
                username = null;
            }
            else
            {
                logger.debug("User {} is waiting to log in but device not ready to accept request",
                        Redact.redactEmail(username));
            }
        }
    }

    private void startLoginTimer()
    {
        HandlerThread handlerThread = new HandlerThread("LoginInitiatorHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        handler.postDelayed(() -> {
            logger.debug("Timed out waiting for response from device");
            // Acts only while an unlock is still tracked as in progress; if the flow already
            // finished, the timeout does nothing.
            if (TrackingController.getInstance().isUnlockInProgress())
            {
                if (!isUserWaitingToLogin())
                {
                    // A null username means the request was already broadcast, so the device is
                    // told to cancel it before the restart; an unsent request needs no cancel.
                    cancelSentLoginRequest(context);
                }
                restartApplication(context.getString(R.string.unlockDeviceTimeoutMessage));
            }
        }, getTimeoutMs());
    }

    private long getTimeoutMs()
    {
        // Expects the controller's device config to be a RicohDeviceSpecificConfig; this one value
        // bounds the whole wait from initiate to the device reply.
        return ((RicohDeviceSpecificConfig) Controller.getInstance().getDeviceSpecificConfig())
                .getDeviceFunctionsTimeoutMs();
    }

    private void restartApplication(String errorMessage)
    {
        // Teardown runs before the restart check, so even a second failure path still releases the
        // handler thread and overlay.
        cleanup(context);
        if (restartRequested.compareAndSet(false, true))
        {
            Controller.getInstance().restartRequired(errorMessage);
        }
    }

    private synchronized void setUser(String username, String password)
    {
        this.username = username;
        LoginInitiator.password = password;
    }

    private boolean isUserWaitingToLogin()
    {
        return username != null;
    }

    private void cancelSentLoginRequest(Context context)
    {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.REQ_CANCEL_LOGIN");
        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);
    }
}
