/*
 * Keeps a cached view of the device's authentication status: login state, machine-admin
 * permission, logged-in username and whether the auth screen display is restricted. The values
 * come from two system notification broadcasts handled in onReceive, and from two synchronous
 * ordered broadcast queries started by initialiseCurrentState after it has cleared every field.
 * Query replies fill only fields that are still null, so a notification that arrived first is not
 * overwritten by a stale reply. Both setters are synchronized and end by calling every registered
 * listener with this receiver, and listeners read the state back through the getters.
 */
package com.brarorex.ricoh.ssdk.auth.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.brarorex.android.common.SynchronousOrderedBroadcast;
import com.brarorex.device.util.SimpleLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DeviceAuthStateReceiver extends BroadcastReceiver {

    /**
     * Time limit passed to each synchronous query broadcast, 2000 ms.
     */
    private static final long SYNCHRONOUS_BROADCAST_TIMEOUT_MS = 2000L;

    private static final Logger logger = SimpleLoggerFactory.getLogger(DeviceAuthStateReceiver.class);

    /**
     * Null in any of these four fields means the value is not known yet, which is why the flags
     * are boxed Booleans and not primitives.
     */
    private AuthenticationState authenticationState = null;
    private Boolean authScreenDisplayRestricted = null;
    private Boolean machineAdminAccess = null;
    private String loggedInUsername = null;
    /**
     * Holds no duplicates because registerListener checks contains (equals) before adding.
     */
    private List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        logger.debug("::onReceive: {}", action);

        if (StringUtils.equals(action,
                "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_RESTRICT_DISP_AUTH_SCREEN")) {
            // A notification without the RESTRICT extra is treated as unrestricted (false).
            setAuthScreenDisplayRestrictedState(intent.getBooleanExtra("RESTRICT", false));
        } else if (StringUtils.equals(action,
                "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED")) {
            // Passing false makes the notification overwrite all three service fields
            // unconditionally.
            setAuthServiceAttributes(intent.getExtras(),false);
        }
    }

    /**
     * Authentication state, screen restriction, admin access and username are all cleared and then
     * queried again from the device.
     */
    public void initialiseCurrentState(Context context) {
        logger.debug("obtaining current auth state");

        // reset the authentication state to ensure we always get the current state from the device
        // (this ensures that when the activity has been recycled, we don't use the last state from the device)
        authenticationState = null;
        // Clearing first is what lets the query replies pass their null checks and fill these
        // fields.
        authScreenDisplayRestricted = null;
        machineAdminAccess = null;
        loggedInUsername = null;

        obtainCurrentAuthServiceState(context);
        obtainCurrentAuthScreenDisplayState(context);
    }

    public void registerListener(AuthStateListener listener) {
        // A listener that is already registered is neither added again nor notified again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // The new listener gets the current state at once, and any field may still be null at
            // this point.
            listener.notifyState(this);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Nullable
    public AuthenticationState getAuthenticationState() {
        return authenticationState;
    }

    public Boolean getAuthScreenDisplayRestricted() {
        return authScreenDisplayRestricted;
    }

    public boolean loggedInUserHasMachineAdminAccess() {
        // Unknown (null) admin access counts as no access.
        return machineAdminAccess != null && machineAdminAccess;
    }

    public String getLoggedInUsername() {
        return loggedInUsername;
    }

    public boolean isLoggedOutOrLogoutInProgress() {
        // Both a null state and UNKNOWN give false.
        return (authenticationState != null && (authenticationState.isLogoutInProgress() || authenticationState.isLoggedOut()));
    }

    public boolean isUserLoggedIn() {
        return (authenticationState != null && authenticationState.isLoggedIn());
    }

    public boolean isLogoutInProgress() {
        return (authenticationState != null && authenticationState.isLogoutInProgress());
    }

    public boolean isReadyToAcceptLoginRequest() {
        AuthenticationState authServiceState = getAuthenticationState();
        Boolean authScreenDisplayRestricted = getAuthScreenDisplayRestricted();

        // Boolean.FALSE.equals makes an unknown (null) restriction block login, so both values
        // must be known. For example, LOGGED_OUT with the restriction still null gives false.
        return authServiceState != null && authServiceState.isLoggedOut() && Boolean.FALSE.equals(authScreenDisplayRestricted);
    }

    private void notifyListeners() {
        // Iterates over a copy, so a listener that registers another listener or clears the list
        // during its callback does not modify the list being looped over.
        final List<AuthStateListener> toNotify = new ArrayList<AuthStateListener>(listeners);

        for (AuthStateListener listener : toNotify) {
            listener.notifyState(this);
        }
    }

    private synchronized void setAuthServiceAttributes(Bundle data, boolean settingInitialState) {
        logger.debug("setting auth service state - initial setting = {}", settingInitialState);

        logger.debug("current authentication state = {}", authenticationState);
        // Equivalent to !settingInitialState || authenticationState == null. For example, if a
        // notification already set LOGGED_IN, a later query reply carrying "logout" leaves the
        // state unchanged.
        if ((settingInitialState && authenticationState == null) || !settingInitialState) {
            String ricohAuthState = data.getString("STATE");
            // A missing or unrecognised STATE value becomes UNKNOWN.
            authenticationState = AuthenticationState.getByKey(ricohAuthState);
            logger.debug("updated authentication state = {} from ricoh auth state = {}", authenticationState, ricohAuthState);
        }

        logger.debug("current machineAdminAccess = {}", machineAdminAccess);
        if ((settingInitialState && machineAdminAccess == null) || !settingInitialState) {
            // Only the exact value "all" grants admin access. Null or any other value gives false.
            machineAdminAccess = hasPermission(data.getString("MACHINE_ADMIN_PERMISSION"));
            logger.debug("updated machineAdminAccess = {}", machineAdminAccess);
        }

        if ((settingInitialState && loggedInUsername == null) || !settingInitialState) {
            // Becomes null when the bundle has no USER_NAME entry.
            loggedInUsername = data.getString("USER_NAME");
        }

        // Listeners are notified even when no field changed.
        notifyListeners();
    }

    private synchronized void setAuthScreenDisplayRestrictedState(Boolean restricted) {
        authScreenDisplayRestricted = restricted;
        logger.debug("authScreenDisplayRestricted set to {}", authScreenDisplayRestricted);

        notifyListeners();
    }

    private void obtainCurrentAuthServiceState(Context context) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.GET_AUTH_SERVICE_STATE");

        SynchronousOrderedBroadcast broadcastReceiver = new SynchronousOrderedBroadcast(SYNCHRONOUS_BROADCAST_TIMEOUT_MS, "ObtainAuthServiceState",
                new SynchronousOrderedBroadcast.BroadcastResultProcessor() {
                    @Override
                    public void process(Context context, Intent intent, Bundle data) {
                        setAuthServiceAttributes(data, true);
                    }
                });
        // The reply bundle is applied in initial mode, so only fields still null are filled.
        broadcastReceiver.send(intent, context);
    }

    private void obtainCurrentAuthScreenDisplayState(Context context) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.GET_RESTRICT_DISP_AUTH_SCREEN_STATUS");
        SynchronousOrderedBroadcast synchronousOrderedBroadcast = new SynchronousOrderedBroadcast(SYNCHRONOUS_BROADCAST_TIMEOUT_MS, "ObtainRestrictAuthScreenStatus",
                new SynchronousOrderedBroadcast.BroadcastResultProcessor() {
                    @Override
                    public void process(Context context, Intent intent, Bundle data) {
                        // if we still don't have an auth screen display state, then set it
                        if (authScreenDisplayRestricted == null) {
                            // getBoolean returns false when RESTRICT is absent, so a reply without
                            // it counts as unrestricted.
                            setAuthScreenDisplayRestrictedState(data.getBoolean("RESTRICT"));
                        }
                    }
                });
        synchronousOrderedBroadcast.send(intent, context);
    }

    private boolean hasPermission(String machineAdminPermission) {
        // Calling equals on the literal keeps a null argument from throwing and makes it return
        // false.
        return "all".equals(machineAdminPermission);
    }

    /**
     * Maps the device's state strings to the states this class reasons about.
     */
    public enum AuthenticationState {
        LOGGED_OUT("logout"),
        LOGGED_IN("login"),
        LOGGING_IN("login_operating"),
        LOGGING_OUT("logout_operating"),
        /**
         * Has a null key, so getByKey(null) matches this constant and returns it without logging.
         */
        UNKNOWN(null);

        private String ricohKey;

        AuthenticationState(String ricohKey) {
            this.ricohKey = ricohKey;
        }

        public String getRicohKey() {
            return ricohKey;
        }

        /**
         * Scans the constants in declaration order with a case-sensitive, null-safe comparison.
         * Any string that matches no key is logged and mapped to UNKNOWN.
         */
        public static AuthenticationState getByKey(String key) {
            for (AuthenticationState state : AuthenticationState.values()) {
                if (StringUtils.equals(key, state.getRicohKey())) {
                    return state;
                }
            }

            logger.debug("unsupported auth state: {}", key);
            return UNKNOWN;
        }

        public boolean isLoggedOut() {
            return this == LOGGED_OUT;
        }

        public boolean isLoggedIn() {
            return this == LOGGED_IN;
        }

        /**
         * Only LOGGING_OUT counts here. LOGGING_IN does not satisfy any of the three predicates.
         */
        public boolean isLogoutInProgress() {
            return this == LOGGING_OUT;
        }
    }
}
