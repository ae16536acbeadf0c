/*
 * Runs one access request for a single user identifier in the background and reports the outcome
 * to the panel that started it. onPreExecute disables the panel's send button, the background step
 * asks the controller's user-auth service for access, and onPostExecute passes the Boolean result
 * back. An HTTP error response becomes false instead of an exception, so the panel takes its
 * normal failure path.
 */
package com.brarorex.android.auth.pmitc;

import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.HttpResponseException;
import com.brarorex.device.pmitc.userauth.UserIdentifier;

class PmitcRequestAccessTask extends ExceptionHandlingAsyncTask<Void, Void, Boolean> {

    private final PmitcRequestAccessPanel requestAccessPanel;
    private final UserIdentifier userIdentifier;

    PmitcRequestAccessTask(AsyncTaskInvoker asyncTaskInvoker, PmitcRequestAccessPanel requestAccessPanel, UserIdentifier userIdentifier) {
        super(asyncTaskInvoker, false);
        this.requestAccessPanel = requestAccessPanel;
        this.userIdentifier = userIdentifier;
    }

    @Override
    protected void onPreExecute() {
        // The superclass call comes first so its own pre-execute handling runs before the panel is
        // updated.
        super.onPreExecute();
        requestAccessPanel.onRequestAccessStarted();
    }

    @Override
    protected Boolean executeInBackground(Void... params) {
        try {
            return Controller.getInstance().getUserAuthService().requestAccess(userIdentifier);
        } catch (HttpResponseException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean requestAccessSuccess) {
        super.onPostExecute(requestAccessSuccess);
        requestAccessPanel.onRequestAccessCompleted(requestAccessSuccess);
    }

    @Override
    protected String getMessageInCaseOfError() {
        return null;
    }
}
