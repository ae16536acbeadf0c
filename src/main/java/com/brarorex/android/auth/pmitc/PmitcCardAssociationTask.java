/*
 * Sends the card-to-user association request in the background for PmitcCardAssociationPanel and
 * reports the outcome back to it. onPreExecute lets the panel disable its submit button, and
 * onPostExecute passes the Boolean result to the panel. An HTTP error response is turned into
 * false, which the panel treats like a rejected access code.
 */
package com.brarorex.android.auth.pmitc;

import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.HttpResponseException;
import com.brarorex.device.pmitc.userauth.CardAssociation;
import com.brarorex.device.pmitc.userauth.UserIdentifier;

class PmitcCardAssociationTask extends ExceptionHandlingAsyncTask<UserIdentifier, Void, Boolean> {

    private final PmitcCardAssociationPanel cardAssociationPanel;
    private final String cardNumber;
    private final String accessCode;

    PmitcCardAssociationTask(AsyncTaskInvoker invoker, PmitcCardAssociationPanel cardAssociationPanel,
                             String accessCode, String cardNumber) {
        super(invoker, false);
        this.cardAssociationPanel = cardAssociationPanel;
        this.accessCode = accessCode;
        this.cardNumber = cardNumber;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cardAssociationPanel.onCardAssociationStarted();
    }

    @Override
    protected Boolean executeInBackground(UserIdentifier... userIdentifier) {
        CardAssociation cardAssociation;

        try {
            cardAssociation = new CardAssociation(cardNumber, accessCode);
            // The Boolean from associateToUser becomes the task result unchanged.
            return Controller.getInstance().getUserAuthService().associateToUser(cardAssociation);
        } catch (HttpResponseException e) {
            // Any HttpResponseException is reduced to false, so the panel shows its
            // invalid-access-code message for every such failure.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        cardAssociationPanel.onCardAssociationCompleted(result);
    }

    @Override
    protected String getMessageInCaseOfError() {
        return null;
    }
}
