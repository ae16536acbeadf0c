/*
 * Sends login requests to the server through the controller's connection and turns each response
 * into an AuthenticationResult. Every authenticate method funnels its response map into
 * processAuthenticationResponse; only a SUCCESS status goes on to handleLoggedInUser. That method
 * fetches the user's details, records the login in ClientGlobal, updates device status, reconciles
 * the locale and stores the auto-released job count. Card swipes take a separate path through
 * initiateCardAuthentication, which checks configuration and controller state before either
 * logging out or handing the card to the controller. A single lazily created instance holds a
 * login-in-progress flag that callers set, and that cancellation and setInitialState clear.
 */
package com.brarorex.device.auth;

import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.util.Redact;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 Class responsible for authentication with the server.
 */
@Slf4j
public class AuthenticationController {

    /**
     * Created on first use by getInstance and shared by every caller afterwards.
     */
    private static AuthenticationController instance;

    /**
     * Atomic so a value set on one thread is seen on another; this class only reads and writes it
     * and never uses a compare-and-set, so deciding when to set it rests with the callers.
     */
    private final AtomicBoolean isLoginInProgress = new AtomicBoolean(false);

    /**
     * Synchronized so two threads calling for the first time cannot each build their own instance.
     */
    public static synchronized AuthenticationController getInstance() {
        if (instance == null) {
            instance = new AuthenticationController();
        }
        return instance;
    }

    /**
     Authenticates a user using a username and password.
     */
    public AuthenticationResult authenticateUserWithPassword(final String username,
                                                             final String password) {
        log.debug("Attempting login as user: {}", Redact.redactEmail(username));
        Map<String, Object> response = Controller.getInstance().getConnection().authenticateUserWithPassword(username, password);
        // The password is passed in the pin slot, so it reaches ClientGlobal.loginUser on success;
        // no card number is recorded.
        return processAuthenticationResponse(response, password, null, "USERNAME_PASSWORD");
    }

    /**
     Authenticates anonymous user.
     */
    public AuthenticationResult authenticateAnonymousUser() {
        log.debug("Attempting login with anonymous user");
        Map<String, Object> response = Controller.getInstance().getConnection().authenticateAutoLogin();
        // The "AUTO_LOGIN" type makes handleLoggedInUser skip the locale handling that named users
        // get.
        return processAuthenticationResponse(response, null, null, "AUTO_LOGIN");
    }

    /**
     Authenticates a user using a UserID and optional PIN.
     */
    public AuthenticationResult authenticateUserWithPin(final String userId,
                                                        final String pin) {
        log.debug("Attempting login with user ID: {}", Redact.redactString(userId));
        Map<String, Object> response = Controller.getInstance().getConnection().authenticateUserWithID(userId, pin);
        // Neither the pin nor a card number is forwarded, so a successful ID login records a null
        // pin and null card locally; only the server sees the PIN.
        return processAuthenticationResponse(response, null, null, "ID");
    }

    /**
     Authenticates a user using a Card Number and optional PIN.
     */
    public AuthenticationResult authenticateUserWithCard(final String cardNumber,
                                                         final String pin) {
        Map<String, Object> response = Controller.getInstance().getConnection().authenticateUserWithCard(cardNumber, pin);
        // Passing the card number through lets handleLoggedInUser store it on the UserDetails
        // after a successful login.
        return processAuthenticationResponse(response, null, cardNumber, "CARD");
    }

    /**
     Initiates authentication using a card number.
     */
    public synchronized void initiateCardAuthentication(final String cardNumber) {

        final SystemConfig systemConfig = SystemConfig.getInstance();

        // The checks run in a fixed order: admin disable, then whether swipe authentication is on,
        // then whether the controller allows a state change. A swipe acts only when all three
        // pass; the method is synchronized so overlapping swipes are handled one at a time.
        if (systemConfig.isDisabledByAdmin()) {

            // Do not allow any user to log-in or out as swipe card is disabled by Server Admin.
            log.debug("Ignoring card swipe as device is disabled by admin");

        } else if (!systemConfig.isSwipeCardAuthEnabled()) {

            // Do not allow any user to log-in or out as swipe card is not enabled in server admin.
            log.debug("Ignoring card swipe as card authentication is not enabled");

        } else {
            final Controller controller = Controller.getInstance();

            if (!controller.isSafeToChangeUserLoginState()) {
                log.debug("Ignoring card swipe as it is not safe to perform this operation");
            } else {
                // A swipe toggles the session: with a user logged in it can only log out, and with
                // no user logged in it always attempts a login.
                if (controller.isUserLoggedIn()) {
                    if (systemConfig.isSwipeLogoutEnabled()) {

                        log.debug("Logging out with card swipe");

                        // Log out on a separate thread
                        new Thread() {
                            @Override
                            public void run() {
                                // Runs on a new thread, so initiateCardAuthentication returns and
                                // releases its lock without waiting for the logout to finish.
                                Controller.getInstance().logoutUser();
                            }
                        }.start();

                    } else {
                        log.debug("Ignoring card swipe as swipe logout is not enabled");
                    }
                } else {
                    log.debug("Logging in with card swipe");
                    // The login itself is left to the controller, which receives the raw card
                    // number.
                    controller.cardSwipedToLogIn(cardNumber);
                }
            }
        }
    }


    /**
     Associates a user's card number with a user account.
     */
    public Hashtable associateCardWithUser(String cardNumber, String username, String password) {
        // Returns the server's response table unchanged; the caller has to interpret it.
        return Controller.getInstance().getConnection().associateCardNoWithUserWithPasswordMFA(cardNumber, username, password);
    }

    /**
     Calls getUserDetails on the server, then returns a UserDetails result class.
     */
    private UserDetails getUserDetails(String username) {
        // The username is passed alongside the server's map so the UserDetails can be built with
        // it.
        return UserDetails.fromMap(Controller.getInstance().getConnection().getUserDetails(username), username);
    }

    /**
     Sets the PIN for a Card Number.
     */
    public SetPinResult setPinForCard(String cardNumber, String pin) {
        // Success is judged later by SetPinResult from the response's status field.
        return new SetPinResult(Controller.getInstance().getConnection().resetUserCardPin(cardNumber, pin));
    }

    /**
     Sets the PIN for a UserID.
     */
    public SetPinResult setPinForUserId(String userId, String pin) {
        return new SetPinResult(Controller.getInstance().getConnection().resetUserIDPin(userId, pin));
    }

    public boolean isLoginInProgress() {
        return isLoginInProgress.get();
    }

    public void setLoginInProgress(boolean loginInProgress) {
        isLoginInProgress.set(loginInProgress);
    }

    public void setInitialState() {
        // Resetting only clears the in-progress flag; any logged-in state held elsewhere is
        // untouched.
        setLoginInProgress(false);
    }

    private AuthenticationResult processAuthenticationResponse(
            final Map<String, Object> response,
            final String password,
            final String cardNumber,
            final String loginType) {
        final String userName = (String) response.get("userName");
        final String status   = (String) response.get("status");
        final String message  = (String) response.get("statusMessage");
        // A missing or unrecognised status maps to UNKNOWN, which is not a success, so no local
        // login happens.
        final AuthenticationStatus authenticationStatus = AuthenticationStatus.getByResponseKey(status);

        // Statuses such as PIN_REQUIRED or CARD_ASSOCIATION_REQUIRED are not errors here; they are
        // returned so the caller can prompt for the next step.
        if (authenticationStatus.isSuccess()) {
            final int autoReleasedJobCount = getAutoReleasedJobCount(response);
            handleLoggedInUser(userName, password, cardNumber, autoReleasedJobCount, loginType);
        } else {
            log.debug("User '{}' authentication failed: {} - {}", Redact.redactEmail(userName), status, message);
        }

        // The server's message is returned whether or not the login succeeded.
        return new AuthenticationResult(authenticationStatus, message);
    }

    private int getAutoReleasedJobCount(Map<String, Object> response) {
        Integer count = (Integer) response.get("autoReleasedJobs");
        // Returns -1 when the key is absent, so "no count sent" can be told apart from zero; for
        // example, a value of 3 returns 3. A value that is not an Integer would fail the cast.
        return count == null ? -1 : count;
    }

    private void handleLoggedInUser(final String username,
                                    final String pin,
                                    final String cardNumber,
                                    final int autoReleasedJobCount,
                                    final String loginType) {

        log.info("Logged in as: {}", Redact.redactEmail(username));

        UserDetails userDetails = getUserDetails(username);
        // Overwrites whatever the server details held; for password, ID and anonymous logins this
        // sets it to null.
        userDetails.cardNumber = cardNumber;

        final ClientGlobal clientGlobal = ClientGlobal.getInstance();
        // The login is recorded before the device status and locale updates, which run against the
        // now-logged-in user.
        clientGlobal.loginUser(userDetails, pin, loginType);

        final Controller controller = Controller.getInstance();

        controller.updateDeviceStatusSafe(true, false, "User '" + username + "' logged in");

        // Locale handling runs only when language selection is enabled and the login is not
        // anonymous.
        if (SystemConfig.getInstance().isLanguageSelectionEnabled() && !loginType.equals("AUTO_LOGIN")) {
            final ApplicationLocale applicationLocale = ApplicationLocale.getInstance();
            final Locale userLocale = applicationLocale.getUserLocale();
            if (userLocale == null) {
                // No locale selected yet, so use the user's default locale if one is set
                final Locale defaultLocale = userDetails.defaultLocale;
                if (defaultLocale != null) {
                    // If the user's details carry no default locale, the application locale stays
                    // unset.
                    applicationLocale.setUserLocale(defaultLocale);
                }

            } else {
                // The user had previously selected a locale, so set it as their default
                controller.getConnection().setUserDefaultLocale(username, userLocale);
            }
        }

        // Stored last, including the -1 value when the server sent no count.
        clientGlobal.setAutoReleasedJobs(autoReleasedJobCount);
        log.debug("Number auto-released jobs = {}", autoReleasedJobCount);
    }

    public void handleAuthenticationCancelled() {
        // Cancelling logs out through ClientGlobal and clears the flag, so a new login can begin.
        ClientGlobal.getInstance().logoutUser();
        setLoginInProgress(false);
    }
}
