/*
 * Runs one authentication attempt in the background on behalf of a LoginFragment. onPreExecute
 * marks a login as in progress on AuthenticationController. The background step then dispatches on
 * authMode to the matching authentication call. Either the result or a cancellation is reported
 * back to the invoking LoginFragment. If the server session turns out to be invalid, the attempt
 * is repeated once on a newly created session.
 */
package com.brarorex.android.auth;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.auth.AuthenticationResult;
import com.brarorex.device.auth.AuthenticationStatus;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.InvalidServerSessionException;

class UserLoginTask extends ExceptionHandlingAsyncTask<Void, Void, AuthenticationResult> {

    private final LoginFragment invoker;
    private final String authMode;
    private final String user;
    /**
     * Holds the PIN, card secret or password, depending on authMode. AUTO_LOGIN does not read it.
     */
    private final String secret;

    UserLoginTask(LoginFragment invoker, String authMode, String user, String secret) {
        super(invoker, false);
        this.invoker = invoker;
        this.authMode = authMode;
        this.user = user;
        this.secret = secret;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The flag is set on the UI thread before the background work starts. A cancelled run
        // reports back through handleAuthenticationCancelled in onCancelled.
        AuthenticationController.getInstance().setLoginInProgress(true);
    }

    @Override
    protected AuthenticationResult executeInBackground(Void... params) {
        try {
            return authenticate();
        } catch (InvalidServerSessionException e) {
            logger.debug("Current server session invalid - retrying login with new server session");
            Controller.getInstance().createNewServerSession();
            // There is only one retry: an InvalidServerSessionException thrown by this second call
            // is not caught here.
            return authenticate();
        }
    }

    @Override
    protected void onPostExecute(AuthenticationResult authenticationResult) {
        super.onPostExecute(authenticationResult);
        invoker.onUserLoginTaskCompleted(authMode, authenticationResult);
    }

    private AuthenticationResult authenticate() {
        // authMode must not be null, because a switch on a null String throws
        // NullPointerException. Any unmatched string, such as "PASSWORD", falls through to a FAIL
        // result with "Internal error".
        switch (authMode) {
            case "ID":
                return AuthenticationController.getInstance().authenticateUserWithPin(user, secret);
            case "CARD":
                return AuthenticationController.getInstance().authenticateUserWithCard(user, secret);
            case "AUTO_LOGIN":
                return AuthenticationController.getInstance().authenticateAnonymousUser();
            case "USERNAME_PASSWORD":
                // UsernameFragment sends "USERNAME_PASSWORD", while UserIdFragment and
                // PmitcLoginFragment both send "ID".
                return AuthenticationController.getInstance().authenticateUserWithPassword(user, secret);
        }

        logger.error("No auth mode selected");

        return new AuthenticationResult(AuthenticationStatus.FAIL, "Internal error");
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.userLoginException);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The controller is told about the cancellation before the invoker, so the fragment's
        // callback runs after the controller has already handled it.
        AuthenticationController.getInstance().handleAuthenticationCancelled();
        invoker.onUserLoginTaskCancelled();
    }
}
