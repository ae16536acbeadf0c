/*
 * Answers the device's external authentication requests and logs its notices that a request was
 * accepted. onReceive picks a path from the request's application and terminal type. Network print
 * and fax jobs first have their permissions set through UserPermissionsNotifier and are answered
 * from that call's result receiver. Local requests are checked against the logged-in session and
 * answered at once, and any other request gets a failure response. Every response carries the
 * request's REQUEST_ID and goes only to receivers holding COMMAND_PERMISSION.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter;
import com.brarorex.ricoh.ssdk.auth.login.LoginInitiator;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;
import com.brarorex.util.Redact;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles external authentication requests to the device, for network print and fax jobs and for local
 * device functions.
 */
public class ExternalAuthRequestReceiver extends BroadcastReceiver {
    /**
     * Permission a receiver must hold to get the responses broadcast by sendResponse.
     */
    private static final String COMMAND_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_LOGIC_CMD_PERMISSION";
    /**
     * Values put in the *_PERMISSION extras and in the app permission map of a success response.
     */
    private static final String PERMISSION_ALL = "all";
    private static final String PERMISSION_MONOCHROME = "monochro";
    private static final String PERMISSION_NONE = "none";
    
    private static final Logger logger = LoggerFactory.getLogger(ExternalAuthRequestReceiver.class);
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        logger.debug("::onReceive {}", action);

        if (isRequestForAuth(action)) {
            logAuthRequest(intent);

            // The checks run in this order, so a request whose application is print is handled as
            // a print job even when its terminal type is local, and fax jobs are only recognised
            // for requests that are not local.
            if (isRequestFromNetworkPrintJob(intent)) {
                authenticateAndPermitUser(context, intent, new NetworkPrintJobUser());
            } else if (isLocalRequest(intent)) {
                AuthenticatedUser user = authenticateForDeviceFunctions(intent);
                sendAuthResponse(context, intent, user);
            } else if (isRequestFromNetworkFaxJob(intent)) {
                authenticateAndPermitUser(context, intent, new NetworkFaxJobUser());
            } else {
                // The reason goes into the ERROR extra with RESULT set to false.
                Intent responseIntent = createAuthFailedResponse("authentication request not supported");
                logger.debug("::sendBroadcast (auth unsupported response)");
                sendResponse(responseIntent, intent, context);
            }
        } else if (isRequestAcceptResponse(action)) {
            // Acceptance notices get no reply; a missing RESULT extra is logged as false.
            logger.debug("External auth request acceptance={}", intent.getBooleanExtra("RESULT", false));
        }
    }

    private boolean isRequestForAuth(String action) {
        return StringUtils.equals(action, "jp.co.velralio.isdk.sdkservice.auth.custom.logic.SYS_REQ_EXTERNAL_AUTH");
    }

    private boolean isRequestAcceptResponse(String action) {
        return StringUtils.equals(action,"jp.co.velralio.isdk.sdkservice.auth.custom.logic.SYS_NOTIFY_ACCEPT_EXTERNAL_AUTH_RESULT");
    }
    
    private void logAuthRequest(Intent intent) {
        logger.debug("Auth request attributes: user={}, termType={}, requestApplication={}, requestId={}",
                Redact.redactEmail(getUserId(intent)), getTermType(intent), getRequestApplication(intent), getRequestId(intent));
    }

    private String getUserId(Intent requestIntent) {
        return requestIntent.getStringExtra("USER_ID");
    }

    private String getTermType(Intent requestIntent) {
        return requestIntent.getStringExtra("SUPPLICANT_TERM_TYPE");
    }

    private String getRequestApplication(Intent requestIntent) {
        return requestIntent.getStringExtra("SUPPLICANT_REQUEST_APPLICATION");
    }

    private String getRequestId(Intent requestIntent) {
        return requestIntent.getStringExtra("REQUEST_ID");
    }

    /**
     * The response waits until permissions are set. The anonymous receiver is handed to
     * UserPermissionsNotifier, and when it fires it answers the original request with the same
     * user object, so no response is sent before that call reports back.
     */
    private void authenticateAndPermitUser(final Context context, final Intent request, final AuthenticatedUser user) {
        BroadcastReceiver onPermissionsSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("::onReceive [result] {}", intent.getAction());
                sendAuthResponse(context, request, user);
            }
        };

        logger.debug("Setting permissions for user before authenticating");
        UserPermissionsNotifier.setUserPermissions(context, user, onPermissionsSetReceiver);
    }

    private void sendAuthResponse(Context context, Intent request, AuthenticatedUser user) {
        // A null user, which authenticateForDeviceFunctions returns when it fails, becomes a
        // failure response.
        final Intent responseIntent = (user != null) ? createAuthSucceededResponse(user) : createAuthFailedResponse("authentication not successful");

        logAuthResponseIntent(responseIntent);

        sendResponse(responseIntent, request, context);
    }

    private void logAuthResponseIntent(Intent intentResponse) {
        if (logger.isDebugEnabled()) {
            // The extras are copied into a new Bundle so that masking the password changes only
            // the logged copy, not the intent that is sent. The copy is built only when debug
            // logging is on.
            Bundle extrasCleaned = new Bundle(intentResponse.getExtras());
            if (extrasCleaned.containsKey("PASSWORD")) {
                extrasCleaned.putString("PASSWORD", "***");
            }
            logger.debug("Auth response intent extras - {}", Redact.redactEmail(extrasCleaned.toString()));
        }
    }

    private void sendResponse(Intent responseIntent, Intent requestIntent, Context context) {
        final String requestId = getRequestId(requestIntent);
        // Echoing the request's REQUEST_ID lets the requester match this response to its request;
        // if the request had no ID, null is put.
        responseIntent.putExtra("REQUEST_ID", requestId);
        logger.debug("::sendBroadcast {} - result = {}, requestId = {}",
                responseIntent.getAction(), responseIntent.getBooleanExtra("RESULT", false), requestId);
        context.sendBroadcast(responseIntent, COMMAND_PERMISSION);
    }

    private Intent createAuthSucceededResponse(AuthenticatedUser user) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.logic.RES_EXTERNAL_AUTH");

        intent.putExtra("RESULT", true);

        // USER_NAME only has its invalid characters replaced, while USER_ID becomes the unsigned
        // MurmurHash3 decimal string from convert. NetworkJobUserMatcher also accepts that hashed
        // form.
        intent.putExtra("USER_NAME", SmartSdkCompatibleUsernameConverter.sanitise(user.getUsername()));
        intent.putExtra("USER_ID", SmartSdkCompatibleUsernameConverter.convert(user.getUserId()));
        intent.putExtra("DISPLAY_NAME", user.getDisplayName());
        intent.putExtra("PASSWORD", user.getPassword());
        // A null email address is sent as an empty string.
        intent.putExtra("EMAIL", StringUtils.trimToEmpty(user.getEmailAddress()));
        intent.putExtra("COPIER_PERMISSION", colorPermissionValue(user.isCopyingPermitted(), user.isColorCopyingPermitted()));
        intent.putExtra("PRINTER_PERMISSION", colorPermissionValue(user.isPrintingPermitted(), user.isColorPrintingPermitted()));
        intent.putExtra("SCANNER_PERMISSION", allOrNonePermissionValue(user.isScanningPermitted()));
        intent.putExtra("FAX_PERMISSION", allOrNonePermissionValue(user.isFaxingPermitted()));
        intent.putExtra("DOCUMENT_SERVER_PERMISSION", allOrNonePermissionValue(user.isDocumentServerPermitted()));
        intent.putExtra("BROWSER_PERMISSION", allOrNonePermissionValue(user.isBrowserPermitted()));

        intent.putExtra("SDKJ_APPLICATION_PERMISSIONS", getSdkjAppPermissions());

        return intent;
    }

    private Intent createAuthFailedResponse(String reason) {
        logger.debug("Creating failed authentication response: {}", reason);

        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.logic.RES_EXTERNAL_AUTH");
        intent.putExtra("RESULT", false);
        intent.putExtra("ERROR", reason);
        return intent;
    }

    /**
     * Grants "all" to each product ID listed in the device-specific config. An empty list gives an
     * empty map, so no app-specific permissions are sent.
     */
    private HashMap<String, String> getSdkjAppPermissions() {
        RicohDeviceSpecificConfig ricohConfig = (RicohDeviceSpecificConfig) Controller.getInstance().getDeviceSpecificConfig();
        List<String> sdkjAppProductIdsRequiringSpecificPermissions = ricohConfig.getSdkjProductIdsWithAppPerms();

        HashMap<String, String> sdkjAppPermissions = new HashMap<String, String>();
        for (String productId : sdkjAppProductIdsRequiringSpecificPermissions) {
            sdkjAppPermissions.put(productId, allOrNonePermissionValue(true));
        }

        return sdkjAppPermissions;
    }

    private AuthenticatedUser authenticateForDeviceFunctions(Intent requestIntent) {
        logger.debug("Authenticating for unlocked device functions");

        ClientGlobal clientGlobal = ClientGlobal.getInstance();
        String userPassword = requestIntent.getStringExtra("PASSWORD");

        // Succeeds only when a user is already logged in on the device and the request's password
        // passes LoginInitiator.isValidPassword; otherwise the null return makes sendAuthResponse
        // send a failure.
        if (clientGlobal.isUserLoggedIn() && LoginInitiator.isValidPassword(userPassword)) {
            return new DeviceFunctionsUser(clientGlobal);
        }
        return null;
    }

    /**
     * These comparisons ignore case and accept null, so a missing extra simply fails the match.
     */
    private boolean isLocalRequest(Intent requestIntent) {
        return StringUtils.equalsIgnoreCase(getTermType(requestIntent), "local");
    }

    private boolean isRequestFromNetworkPrintJob(Intent requestIntent) {
        return StringUtils.equalsIgnoreCase(getRequestApplication(requestIntent), "print");
    }

    private boolean isRequestFromNetworkFaxJob(Intent requestIntent) {
        return StringUtils.equalsIgnoreCase(getRequestApplication(requestIntent), "other");
    }

    private String allOrNonePermissionValue(boolean permission) {
        return permission ? PERMISSION_ALL : PERMISSION_NONE;
    }

    /**
     * Colour permission wins over black and white: (true, false) gives "monochro", (false, true)
     * gives "all" and (false, false) gives "none".
     */
    private String colorPermissionValue(boolean blackAndWhite, boolean colour) {
        return colour ? PERMISSION_ALL : blackAndWhite ? PERMISSION_MONOCHROME : PERMISSION_NONE;
    }
}
