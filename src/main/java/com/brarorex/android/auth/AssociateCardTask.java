/*
 * Links a card number to the user identified by a username and password, using the
 * AuthenticationController singleton on a background thread. The controller's login-in-progress
 * flag is set before the call and cleared when the task either completes or is cancelled. The
 * result table then picks one of three LoginFragment callbacks: an error message, success, or
 * invalid credentials.
 */
package com.brarorex.android.auth;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.auth.AuthenticationStatus;

import java.util.Hashtable;

/**
 * A class to associate a card with a user account
 */
class AssociateCardTask extends ExceptionHandlingAsyncTask<Void, Void, Hashtable> {

    private final LoginFragment invoker;
    private final String username;
    private final String password;
    private final String cardNumber;

    /**
     * The first and second login fields are taken as username and password, in that order.
     */
    AssociateCardTask(LoginFragment invoker, String loginFirstField, String loginSecondField,
                             String cardNumber) {
        super(invoker, false /*showProgressDialogDuringTask */);
        this.invoker = invoker;
        this.username = loginFirstField;
        this.password = loginSecondField;
        this.cardNumber = cardNumber;
    }

    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.cardAssociationFailure);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set on the UI thread before the background call, so the flag is already raised while the
        // association runs.
        AuthenticationController.getInstance().setLoginInProgress(true);
    }

    @Override
    protected Hashtable executeInBackground(Void... params) {
        return AuthenticationController.getInstance().associateCardWithUser(cardNumber, username, password);
    }

    @Override
    protected void onPostExecute(Hashtable cardAssociationResult) {
        super.onPostExecute(cardAssociationResult);
        // The flag is cleared before the invoker is notified, so a callback that starts a new
        // login sees no login in progress.
        AuthenticationController.getInstance().setLoginInProgress(false);
        // An "errmsg" entry takes precedence; its text is shown as is. Otherwise, "status" is
        // compared with the success response key.
        if (cardAssociationResult.containsKey("errmsg")) {
            invoker.onCardAssociationShowErrorMSG(cardAssociationResult.get("errmsg").toString());
        }
        else if (cardAssociationResult.get("status").toString()
                .equals(AuthenticationStatus.SUCCESS.getResponseKey())) {
            invoker.onCardAssociated();
        } else {
            // Any status other than success is treated as rejected credentials.
            invoker.onCardAssociationInvalidCredentials();
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Cancellation also clears the flag, so an aborted association does not leave login marked
        // as in progress.
        AuthenticationController.getInstance().setLoginInProgress(false);
        invoker.onAssociateCardTaskCancelled();
    }
}
