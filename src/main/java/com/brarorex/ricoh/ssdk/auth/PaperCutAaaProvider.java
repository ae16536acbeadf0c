/*
 * Registers this app as an authentication provider with the device's AAA service and supplies it
 * with the app's logged-in user and credential. initialise connects to the service manager, and
 * this provider is added and selected once the service reports itself available. After that,
 * onLogin copies the user's details and credential from ClientGlobal and opens a session on a new
 * thread. onLogout clears them and closes the session on another thread. Both callbacks do nothing
 * while AAA is disabled in the device-specific config. getUser and getCredential read the fields
 * those callbacks write.
 */
package com.brarorex.ricoh.ssdk.auth;

import android.content.Context;

import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.ricoh.ssdk.auth.state.LoginStateChangeListener;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;
import com.brarorex.util.Redact;
import com.ricoh.auth.Credential;
import com.ricoh.auth.User;
import com.ricoh.auth.provider.AAAProvider;
import com.ricoh.auth.provider.AAAServiceManager;
import com.ricoh.auth.provider.ProviderServiceListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaperCutAaaProvider extends AAAProvider implements LoginStateChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(PaperCutAaaProvider.class);
    /**
     * Shared empty sentinels: getUser and getCredential return them when nobody is logged in, and
     * onLogin compares against noUser to detect a missing login.
     */
    private static final User noUser = new User();
    private static final Credential noCredential = new Credential();

    private User currentUser = noUser;
    private Credential currentCredential = noCredential;

    @Override
    public String getName() {
        // The name is the simple class name; initialise selects the provider by this same name,
        // and getLoggedInUser stores it as the Authenticator property.
        return getAuthenticatorName();
    }

    @Override
    public boolean start() {
        logger.debug("Starting");
        return true;
    }

    @Override
    public void stop() {
        logger.debug("Stopping");
    }

    @Override
    public boolean notifyForAdminUser() {
        return false;
    }

    @Override
    public User getUser() {
        return currentUser;
    }

    @Override
    public Credential getCredential() {
        return currentCredential;
    }

    @Override
    public byte[] getCert() {
        // No certificate is supplied, and sign returns an empty array whatever input it is given.
        return new byte[0];
    }

    @Override
    public byte[] sign(final byte[] bytes) {
        return new byte[0];
    }

    public void initialise(final Context context) {
        logger.debug("Initialising");
        try {
            final AAAServiceManager serviceManager = new AAAServiceManager(context);
            // Adding and selecting happen inside serviceAvailable each time it is called; a
            // failure there is only logged.
            serviceManager.add(new ProviderServiceListener() {
                @Override
                public void serviceAvailable() {
                    logger.debug("Service available");
                    try {
                        serviceManager.addProvider(PaperCutAaaProvider.this);
                        serviceManager.selectProvider(PaperCutAaaProvider.this.getName());
                        logger.debug("Added provider");
                    } catch (Exception ex) {
                        logger.error("Failed to add provider", ex);
                    }
                }

                @Override
                public void serviceUnavailable() {
                    logger.debug("Service unavailable");
                }
            });
        } catch (Exception ex) {
            logger.error("Failed to set up service manager", ex);
        }
    }

    @Override
    public void onLoggingOut() {
        // do nothing
    }

    @Override
    public void onLogin() {
        if (isAaaEnabled()) {
            currentUser = getLoggedInUser();
            // When no details are found, currentUser is left as the sentinel and currentCredential
            // keeps its previous value.
            if (noUser.equals(currentUser)) {
                logger.error("No user is logged in");
                return;
            }
            currentCredential = getLoggedInCredential();
            logger.debug("Logged in {}", (currentUser == null ? "" : Redact.redactEmail(currentUser.toString())));

            // The session is opened on a new thread named with the current time, so onLogin
            // returns before the session is open.
            new Thread("aaa-login-" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    openSession();
                }
            }.start();
        }
    }

    @Override
    public void onLogout() {
        if (isAaaEnabled()) {
            // With no session id, the user and credential are kept and nothing is closed.
            if (StringUtils.isBlank(getSessionId())) {
                logger.warn("No session to close");
                return;
            }
            logger.debug("Logged out {}", (currentUser == null ? "" : Redact.redactEmail(currentUser.toString())));
            // The fields are reset before closeSession starts on its own thread.
            currentUser = noUser;
            currentCredential = noCredential;

            new Thread("aaa-logout-" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    closeSession();
                }
            }.start();
        }
    }

    private static boolean isAaaEnabled() {
        // The cast requires the Controller's config to be a RicohDeviceSpecificConfig, and any
        // other type throws ClassCastException here; the setting is read again on every callback.
        boolean enabled = ((RicohDeviceSpecificConfig) Controller.getInstance().getDeviceSpecificConfig()).isAaaEnabled();
        if (!enabled) {
            logger.debug("AAA has been disabled");
        }
        return enabled;
    }

    private static String getAuthenticatorName() {
        return PaperCutAaaProvider.class.getSimpleName();
    }

    private static User getLoggedInUser() {
        final UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        if (userDetails == null) {
            return noUser;
        }
        // For example, a user with a username and email but no full name or home directory gets
        // Authenticator, Provider, UserId and Email; blank fields are left out rather than stored
        // empty.
        final User properties = new User();
        properties.put("Authenticator", getAuthenticatorName());
        properties.put("Provider", "PaperCut");
        addItem(properties, "UserId", userDetails.username);
        addItem(properties, "DisplayName", userDetails.fullName);
        addItem(properties, "Email", userDetails.emailAddress);
        addItem(properties, "HomeFolder", userDetails.homeDirectory);
        return properties;
    }

    private static void addItem(final User user, final String key, final String value) {
        if (StringUtils.isNotBlank(value)) {
            // The value is passed through Redact.redactEmail for the log only; the stored value is
            // unchanged.
            logger.debug("{}={}", key, Redact.redactEmail(value));
            user.put(key, value);
        }
    }

    private static Credential getLoggedInCredential() {
        final ClientGlobal instance = ClientGlobal.getInstance();
        final String username = instance.getLoggedInUserName();
        final String password = instance.getLoggedInPassword();
        final Credential credential = new Credential();
        addItem(credential, "UserId", username);
        addItem(credential, "Password", password);
        return credential;
    }

    /**
     * This overload does not log, so the password is never written to the log by this class.
     */
    private static void addItem(final Credential credential, final String key, final String value) {
        if (StringUtils.isNotBlank(value)) {
            credential.put(key, value);
        }
    }
}
