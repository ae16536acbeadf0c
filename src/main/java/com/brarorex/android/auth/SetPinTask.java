/*
 * Sets a new PIN off the UI thread and reports back to the SetPinFragment that started it; that
 * fragment handles the in-progress flag and shows the result. When both are present, the card
 * number takes priority over the user ID.
 */
package com.brarorex.android.auth;

import android.text.TextUtils;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.auth.SetPinResult;

class SetPinTask extends ExceptionHandlingAsyncTask<Void, Void, SetPinResult> {

    private final SetPinFragment invoker;
    private final String userId;
    private final String cardNumber;
    private final String pin;


    SetPinTask(SetPinFragment invoker, String userId, String cardNumber, String pin) {
        super(invoker, false);
        this.invoker = invoker;
        this.userId = userId;
        this.cardNumber = cardNumber;
        this.pin = pin;
    }


    @Override
    protected String getMessageInCaseOfError() {
        return getString(R.string.errorSettingPin);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        invoker.onSetPinTaskStarted();
    }


    @Override
    protected SetPinResult executeInBackground(Void... params) {
        // Example: a non-empty card number sets that card's PIN whatever the user ID is. An empty
        // card number with user ID "abc" sets that user's PIN. With both empty, the task returns
        // null, which the fragment shows as a generic set-PIN error.
        if (!TextUtils.isEmpty(cardNumber)) {
            return AuthenticationController.getInstance().setPinForCard(cardNumber, pin);
        }
        else if (!TextUtils.isEmpty(userId)) {
            return AuthenticationController.getInstance().setPinForUserId(userId, pin);
        }
        return null;
    }


    @Override
    protected void onPostExecute(SetPinResult pinResult) {
        super.onPostExecute(pinResult);

        invoker.onSetPinTaskCompleted(pinResult);
    }


    @Override
    public void onCancelled() {
        super.onCancelled();

        // Lets the fragment clear the login-in-progress flag that onPreExecute caused it to set.
        invoker.onSetPinTaskCancelled();
    }
}
