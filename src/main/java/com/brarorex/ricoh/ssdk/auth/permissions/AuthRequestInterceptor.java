package com.brarorex.ricoh.ssdk.auth.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.ricoh.ssdk.auth.login.LoginInitiator;

import org.apache.commons.lang3.StringUtils;

/**
 * Accepts requests from the local panel or from print jobs. Print jobs get the fixed PrintJobUser.
 * Panel requests succeed only for a logged-in session with a valid password.
 */
public class AuthRequestInterceptor extends AbstractAuthRequestInterceptor {

    @Override
    protected void authenticateAndSendResponse(final Context context, final Intent request) {
        if(isRequestFromPrintJob(request)) {
            // the following will set the print job privileges asynchronously
            // then call the onReceive() method of the embedded broadcast receiver
            // (which will send back the print job authentication response to the auth system)
            BroadcastReceiver resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logger.debug("::onReceive {}",intent.getAction());
                    // Uses the original request, not the permissions result intent, so the
                    // response carries the request's REQUEST_ID.
                    sendAuthResponse(context, request, new PrintJobUser());
                }
            };
            logger.debug("Setting permissions for print job user before authenticating");
            UserPermissionsNotifier.setPrintJobUserPermissions(context, resultReceiver);
        }
        else {
            sendAuthResponse(context, request, authenticateForDeviceFunctions(request));
        }
    }

    /**
     * authenticate the request using the password it carries, provided a user is logged in to the
     * current session. If authenticated, a DeviceFunctionsUser for that session is returned.
     *
     * @param request - the external auth request intent
     * @return AuthenticatedUser if authenticated, otherwise null
     */
    @Nullable
    private AuthenticatedUser authenticateForDeviceFunctions(Intent request) {

        logger.debug("Authenticating for unlocked device functions");
        ClientGlobal papercutSession = ClientGlobal.getInstance();

        String password = request.getStringExtra("PASSWORD");
        // Both checks must pass. A logged-out session fails even with a valid password.
        return papercutSession.isUserLoggedIn() && LoginInitiator.isValidPassword(password)
                ? new DeviceFunctionsUser(papercutSession)
                : null;
    }

    @Override
    protected boolean isAuthRequestFromTrustedSource(Intent request) {

        String termType = getTermType(request);
        String requestApplication = getRequestApplication(request);
        logger.debug("Verifying trusted source - termType={}, requestApplication={}", termType, requestApplication);

        // accept requests from the local panel or from a print process
        return StringUtils.equalsIgnoreCase(termType, "local") || isRequestFromPrintJob(request);
    }

    private boolean isRequestFromPrintJob(Intent request) {
        // Matching ignores case, and a missing extra never matches.
        return StringUtils.equalsIgnoreCase(request.getStringExtra("SUPPLICANT_REQUEST_APPLICATION"), "print");
    }


}
