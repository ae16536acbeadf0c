/*
 * Handles external-authentication broadcasts for the device. onReceive logs each auth request and
 * asks the subclass whether its source is trusted. A trusted request goes to the subclass's
 * authenticateAndSendResponse; any other gets an immediate failure response. Subclasses answer by
 * calling sendAuthResponse with a user or null. That call builds a success intent carrying
 * converted names and permission strings, or a failure intent. It copies REQUEST_ID from the
 * request and broadcasts the result to receivers holding the command permission. Acceptance
 * notifications that come back are only logged.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.device.util.SimpleLoggerFactory;
import com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public abstract class AbstractAuthRequestInterceptor extends BroadcastReceiver {

    /**
     * getClass() names the logger after the concrete subclass rather than this base class.
     */
    protected final Logger logger = SimpleLoggerFactory.getLogger(getClass());

    private static final String PERMISSION_ALL = "all";
    private static final String PERMISSION_NONE = "none";
    private static final String PERMISSION_COPY_MONOCHROME = "monochro";

    private static final String COMMAND_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_LOGIC_CMD_PERMISSION";


    /**
     * Called only for requests that passed isAuthRequestFromTrustedSource; AuthRequestInterceptor
     * answers through sendAuthResponse, sometimes asynchronously.
     */
    protected abstract void authenticateAndSendResponse(Context context, Intent request);
    protected abstract boolean isAuthRequestFromTrustedSource(Intent request);


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        logger.debug("::onReceive {}", action);

        // Any action other than the two checked here is logged and otherwise ignored.
        if(isRequestForAuth(action)) {
            logAuthRequest(intent);

            if(isAuthRequestFromTrustedSource(intent)) {
                authenticateAndSendResponse(context, intent);
            }
            else {
                // Untrusted requests still get an answer, so the requester is not left waiting.
                Intent notSupportedResponse = createAuthFailedResponse("authentication request not supported");
                sendResponse(notSupportedResponse, intent, context);
            }
        }
        else if(isRequestAcceptResponse(action)) {
            // A missing RESULT extra is logged as false.
            logger.debug("External auth request acceptance={}", intent.getBooleanExtra("RESULT", false));
        }
    }

    protected String getUserId(Intent intent) {
        return intent.getStringExtra("USER_ID");
    }

    protected String getTermType(Intent intent) {
        return intent.getStringExtra("SUPPLICANT_TERM_TYPE");
    }

    protected String getRequestApplication(Intent intent) {
        return intent.getStringExtra("SUPPLICANT_REQUEST_APPLICATION");
    }

    private void logAuthRequest(Intent intent) {
        logger.debug("auth intent attributes user={}, termType={}, requestApplication={}, requestId={}",
                getUserId(intent),
                getTermType(intent),
                getRequestApplication(intent),
                getRequestId(intent));
    }

    private boolean isRequestForAuth(String action) {
        return StringUtils.equals(action, "jp.co.velralio.isdk.sdkservice.auth.custom.logic.SYS_REQ_EXTERNAL_AUTH");
    }

    /**
     * A null user is the failure signal: it yields a response with RESULT false and an error
     * message.
     */
    protected void sendAuthResponse(Context context, Intent request, AuthenticatedUser user) {
        Intent response;
        if(user != null) {
            response = createAuthSucceededResponse(user);
            logger.debug("::sendOrderedBroadcast (auth succeeded response)");
        }
        else {
            response = createAuthFailedResponse("authentication not successful");
            logger.debug("::sendOrderedBroadcast (auth failed response)");
        }
        sendResponse(response, request, context);
    }

    private void sendResponse(Intent response, Intent request, Context context) {
        // The request's REQUEST_ID is echoed so the requester can match the response; if the
        // request had none, a null extra is put.
        response.putExtra("REQUEST_ID", getRequestId(request));
        // The permission argument limits delivery to receivers that hold COMMAND_PERMISSION.
        context.sendBroadcast(response, COMMAND_PERMISSION);
    }

    private String getRequestId(Intent intent) {
        return intent.getStringExtra("REQUEST_ID");
    }

    private boolean isRequestAcceptResponse(String action) {
        return StringUtils.equals(action, "jp.co.velralio.isdk.sdkservice.auth.custom.logic.SYS_NOTIFY_ACCEPT_EXTERNAL_AUTH_RESULT");
    }

    private Intent createAuthSucceededResponse(AuthenticatedUser user) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.logic.RES_EXTERNAL_AUTH");
        intent.putExtra("RESULT", true);
        // Username and user ID go through the compatibility converter; the display name and
        // password are sent as given.
        intent.putExtra("USER_NAME", SmartSdkCompatibleUsernameConverter.convert(user.getUsername()));
        intent.putExtra("USER_ID", SmartSdkCompatibleUsernameConverter.convert(user.getUserId()));
        intent.putExtra("DISPLAY_NAME", user.getDisplayName());
        intent.putExtra("PASSWORD", user.getPassword());
        // A null email, as PrintJobUser returns, is sent as an empty string.
        intent.putExtra("EMAIL", StringUtils.trimToEmpty(user.getEmailAddress()));
        intent.putExtra("COPIER_PERMISSION", copyPermissionValue(user.isCopyingPermitted(), user.isColorCopyingPermitted()));
        intent.putExtra("SCANNER_PERMISSION", allOrNonePermissionValue(user.isScanningPermitted()));
        intent.putExtra("FAX_PERMISSION", allOrNonePermissionValue(user.isFaxingPermitted()));
        intent.putExtra("DOCUMENT_SERVER_PERMISSION", allOrNonePermissionValue(user.isDocumentServerPermitted()));
        intent.putExtra("PRINTER_PERMISSION", allOrNonePermissionValue(user.isPrintingPermitted()));
        intent.putExtra("BROWSER_PERMISSION", allOrNonePermissionValue(user.isBrowserPermitted()));
        return intent;
    }

    private String allOrNonePermissionValue(boolean permission) {
        return permission ? PERMISSION_ALL : PERMISSION_NONE;
    }

    /**
     * Colour permission wins regardless of the copying flag: colour true gives "all", copying only
     * gives "monochro", neither gives "none".
     */
    private String copyPermissionValue(boolean copying, boolean colorCopying) {
        return colorCopying ? PERMISSION_ALL : (copying ? PERMISSION_COPY_MONOCHROME : PERMISSION_NONE);
    }

    /**
     * Both failure paths use this shape: RESULT false plus an ERROR text, with no user or
     * permission extras.
     */
    private Intent createAuthFailedResponse(String errorMessage) {
        logger.debug("Creating failed authentication response: {}", errorMessage);
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.logic.RES_EXTERNAL_AUTH");
        intent.putExtra("RESULT", false);
        intent.putExtra("ERROR", errorMessage);
        return intent;
    }
}
