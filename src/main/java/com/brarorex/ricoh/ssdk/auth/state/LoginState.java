/*
 * Follows the device's authentication session and notifies LoginStateChangeListener instances of
 * login, logging-out and logout transitions. initialise first requests the current state through a
 * SynchronousOrderedBroadcast, then registers this receiver for state-change broadcasts. Both the
 * reply and later broadcasts feed updateState, a small state machine driven by the STATE string
 * and the loggedIn flag that also records whether the session has machine-admin rights. Admin
 * sessions are reported only to listeners that opt in through notifyForAdminUser.
 */
package com.brarorex.ricoh.ssdk.auth.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarorex.android.common.SynchronousOrderedBroadcast;
import com.brarorex.util.Redact;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginState extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(LoginState.class);

    /**
     * Time limit in milliseconds, passed to the broadcast helper for the initial state request.
     */
    private static final int SYNCHRONOUS_BROADCAST_TIMEOUT_MS = 4000;
    private static final String RICOH_LOGGING_OUT_STATE = "logout_operating";
    private static final String RICOH_LOGGED_OUT_STATE = "logout";
    private static final String RICOH_LOGGED_IN_STATE = "login";

    private final List<LoginStateChangeListener> listeners = new ArrayList<>();
    /**
     * Volatile so that isLoggedIn and isAdmin, when called on other threads, see the latest values
     * written by updateState.
     */
    private volatile boolean loggedIn = false;
    private volatile boolean isMachineAdmin = false;

    public void initialise(Context context) {
        obtainInitialState(context);
        registerForStateChangeBroadcast(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        logger.debug("::onReceive: {}", action);

        if (StringUtils.equals(action,
                "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED")) {
            updateState(intent.getExtras());
        }
    }

    public void registerListener(LoginStateChangeListener listener) {
        // A duplicate registration is ignored, so a listener is notified once per transition.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isAdmin() {
        return isMachineAdmin;
    }

    private void obtainInitialState(Context context) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.GET_AUTH_SERVICE_STATE");
        // The bundle delivered to the lambda goes to updateState, so the initial state passes
        // through the same transitions as a change broadcast.
        SynchronousOrderedBroadcast broadcast = new SynchronousOrderedBroadcast(SYNCHRONOUS_BROADCAST_TIMEOUT_MS,
            "ObtainLoginState",
            (context1, intent1, bundle) -> {
                logger.debug("Initial state obtained");
                updateState(bundle);
            });
        logger.debug("Obtaining initial state");
        broadcast.send(intent, context);
    }

    private void registerForStateChangeBroadcast(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED");
        context.registerReceiver(this, filter, "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_UI_EVENT_PERMISSION", null);
    }

    private void updateState(Bundle bundle) {
        logAuthState(bundle);
        // A null or unrecognised STATE matches none of the branches below and leaves both the
        // flags and the listeners untouched.
        String stateString = bundle.getString("STATE");

        // The current flag decides which states count. While logged in, only logout_operating and
        // logout are acted on; while logged out, only login is. A repeated login, or a logout with
        // no session, is therefore ignored.
        if (loggedIn) {
            if (RICOH_LOGGING_OUT_STATE.equals(stateString)) {
                logger.debug("Logging out");
                // Logging out is only announced here; loggedIn stays true until the logout state
                // arrives.
                notifyListenersOfLoggingOut(isMachineAdmin);
            } else if (RICOH_LOGGED_OUT_STATE.equals(stateString)) {
                logger.debug("Logged out");
                loggedIn = false;
                // The admin flag is captured before it is reset, so listeners are filtered by the
                // rights of the session that just ended. For example, after an admin logout, a
                // listener whose notifyForAdminUser returns false gets no onLogout, matching the
                // onLogin it never received.
                boolean wasMachineAdmin = isMachineAdmin;
                isMachineAdmin = false;
                notifyListenersOfLogout(wasMachineAdmin);
            }
        } else {
            if (RICOH_LOGGED_IN_STATE.equals(stateString)) {
                logger.debug("Logged in");
                loggedIn = true;
                String permissionName = bundle.getString("MACHINE_ADMIN_PERMISSION");
                // Only the exact value "all" grants admin; a missing key or any other value gives
                // false.
                isMachineAdmin = "all".equals(permissionName);
                notifyListenersOfLogin(isMachineAdmin);
            }
        }
    }

    private void notifyListenersOfLoggingOut(boolean isAdmin) {
        for (LoginStateChangeListener listener : listeners) {
            if (shouldNotifyListener(listener, isAdmin)) {
                listener.onLoggingOut();
            }
        }
    }

    private void notifyListenersOfLogin(boolean isAdmin) {
        for (LoginStateChangeListener listener : listeners) {
            if (shouldNotifyListener(listener, isAdmin)) {
                listener.onLogin();
            }
        }
    }

    private void notifyListenersOfLogout(boolean isAdmin) {
        for (LoginStateChangeListener listener : listeners) {
            if (shouldNotifyListener(listener, isAdmin)) {
                listener.onLogout();
            }
        }
    }

    private boolean shouldNotifyListener(LoginStateChangeListener listener, boolean isAdmin) {
        // Non-admin sessions reach every listener, while admin sessions reach only listeners that
        // return true from notifyForAdminUser.
        return !isAdmin || listener.notifyForAdminUser();
    }

    private void logAuthState(Bundle bundle) {
        ToStringBuilder sb = new ToStringBuilder(null);
        for (String key : bundle.keySet()) {
            sb.append(key, bundle.get(key));
        }
        // The bundle is logged in the form returned by Redact.redactBundle.
        logger.debug("Auth state broadcast response = {}", Redact.redactBundle(bundle, null));
    }
}
