package com.brarorex.ricoh.ssdk.auth.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.android.common.ToastWrapper;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.R;
import com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter;
import com.brarorex.util.Redact;

import java.util.ArrayList;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receiver for {@code SET_PERMISSIONS_REQUEST} broadcasts, setting user permissions on the device tracking system.
 */
public class UserPermissionsNotifier extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(UserPermissionsNotifier.class);
    private static final String CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_TRACKING_CMD_PERMISSION";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        logger.debug("::onReceive {}", action);

        if ("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_PERMISSIONS_REQUEST".equals(
            action)) {
            // This path is device-initiated, so a failure is only logged and never shown to the
            // user.
            setLoggedInUserPermissionsIgnoringErrors(context);
        }
    }

    /**
     * Get the currently logged in user's permissions from the ClientGlobal and set them on the device tracking
     * system, ignoring any errors.
     * <p/>
     * Such errors are only logged.
     *
     * @param context the context
     */
    private static void setLoggedInUserPermissionsIgnoringErrors(final Context context) {
        setLoggedInUserPermissions(context, new UserPermissionsResultReceiver(false));
    }

    /**
     * Get the currently logged in user's permissions from the ClientGlobal and set them on the device tracking
     * system, reporting any errors.
     *
     * @param context the context
     */
    public static void setLoggedInUserPermissionsWithErrorReporting(final Context context) {
        // On failure, this variant also brings the app forward and shows a toast.
        setLoggedInUserPermissions(context, new UserPermissionsResultReceiver(true));
    }

    /**
     * Clear user copy and print permissions from the ClientGlobal and set the resulting permissions on the
     * device tracking system.
     *
     * @param context the context
     */
    public static void clearUserCopyPrintPermissions(final Context context) {
        final ClientGlobal clientGlobal = ClientGlobal.getInstance();
        // ClientGlobal must be updated before the broadcast, because the user sent is rebuilt from
        // ClientGlobal's flags at that point.
        clientGlobal.setCopyingPermitted(false);
        clearUserPrintPermissions(context);
    }

    /**
     * Clear user print permissions from the ClientGlobal and set the resulting permissions on the
     * device tracking system.
     *
     * @param context the context
     */
    public static void clearUserPrintPermissions(final Context context) {
        final ClientGlobal clientGlobal = ClientGlobal.getInstance();
        // This is the same ordering rule: clear the flag first, then rebuild and send.
        clientGlobal.setPrintingPermitted(false);
        setLoggedInUserPermissionsIgnoringErrors(context);
    }

    private static void setLoggedInUserPermissions(final Context context,
                                                   final BroadcastReceiver userPermissionsResultReceiver) {
        final ClientGlobal clientGlobal = ClientGlobal.getInstance();
        // With no logged-in user, only SET_PERMISSIONS_READY is sent. The result receiver passed
        // in is never invoked, so a reporting caller gets no toast.
        AuthenticatedUser authenticatedUser = clientGlobal.isUserLoggedIn() ? new DeviceFunctionsUser(clientGlobal) :
            null;
        setUserPermissions(context, authenticatedUser, userPermissionsResultReceiver);
    }

    /**
     * Create a Subject for the provided authenticated user and set it on the Ricoh device tracking
     * system user, invoking the provided result receiver on completion.
     *
     * @param context                     the context
     * @param authenticatedUser           the user whose permissions are to be established
     * @param userPermissionsResultReceiver the receiver to invoke after attempting to set the user permissions
     */
    public static void setUserPermissions(final Context context,
                                          final AuthenticatedUser authenticatedUser,
                                          final BroadcastReceiver userPermissionsResultReceiver) {
        // The result receiver is not invoked on this path. Callers that wait on it must never pass
        // a null user.
        if (authenticatedUser == null) {
            // No authenticated user, send "ready to set user permissions" only
            logger.debug("No authenticated user, sending user permissions ready");
            sendUserPermissionsReadyBroadcast(context);
            return;
        }
        // Create subject
        final Subject subject = new Subject();
        // This must match the USER_ID sent in the external auth response, so both use the same
        // converter.
        subject.setUserId(SmartSdkCompatibleUsernameConverter.convert(authenticatedUser.getUserId()));
        boolean copyingPermitted = authenticatedUser.isCopyingPermitted();
        // Large and small paper sizes always get the same value.
        subject.setCopyBlackLarge(copyingPermitted);
        subject.setCopyBlackSmall(copyingPermitted);
        boolean colorCopyingPermitted = authenticatedUser.isColorCopyingPermitted();
        subject.setCopyFullColorLarge(colorCopyingPermitted);
        subject.setCopyFullColorSmall(colorCopyingPermitted);
        boolean printingPermitted = authenticatedUser.isPrintingPermitted();
        // All four print flags follow printingPermitted. isColorPrintingPermitted is not read when
        // building the Subject.
        subject.setPrtBlackLarge(printingPermitted);
        subject.setPrtBlackSmall(printingPermitted);
        subject.setPrtFullColorLarge(printingPermitted);
        subject.setPrtFullColorSmall(printingPermitted);

        logUserPermissions(subject);
        // Build SSDK list
        final ArrayList<Subject> subjectList = new ArrayList<Subject>();
        // The list is declared as ArrayList so that putExtra resolves to the Serializable
        // overload. It always holds exactly one subject.
        subjectList.add(subject);

        sendSetUserPermissionsBroadcast(context, subjectList, userPermissionsResultReceiver);
    }

    private static void sendSetUserPermissionsBroadcast(final Context context,
                                                        final ArrayList<Subject> subjectList,
                                                        final BroadcastReceiver userPermissionsResultReceiver) {
        final Intent setUserPermissions =
            new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_USER_PERMISSIONS");
        setUserPermissions.putExtra("SUBJECT_LIST", subjectList);
        logger.debug("::sendOrderedBroadcast {}", setUserPermissions.getAction());
        // The ordered broadcast runs the result receiver last, after every receiver holding
        // CMD_PERMISSION, with initial result code 0 and no initial data or extras.
        context.sendOrderedBroadcast(setUserPermissions, CMD_PERMISSION, userPermissionsResultReceiver, null, 0,
            null, null);
    }

    private static void logUserPermissions(final Subject subject) {
        logger.debug("userId: {}", Redact.redactEmail(subject.getUserId()));
        logger.debug("copyBlackLarge: {}", subject.getCopyBlackLarge());
        logger.debug("copyBlackSmall: {}", subject.getCopyBlackSmall());
        logger.debug("copyFullColorLarge: {}", subject.getCopyFullColorLarge());
        logger.debug("copyFullColorSmall: {}", subject.getCopyFullColorSmall());
        logger.debug("prtBlackLarge: {}", subject.getPrtBlackLarge());
        logger.debug("prtBlackSmall: {}", subject.getPrtBlackSmall());
        logger.debug("prtFullColorLarge: {}", subject.getPrtFullColorLarge());
        logger.debug("prtFullColorSmall: {}", subject.getPrtFullColorSmall());
    }

    private static void sendUserPermissionsReadyBroadcast(final Context context) {
        final Intent userPermissionsReady =
            new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_PERMISSIONS_READY");
        // This identifies which package is ready to set permissions.
        userPermissionsReady.putExtra("APP_NAME", context.getPackageName());

        final BroadcastReceiver ackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // getResultExtras(true) gives an empty Bundle when no receiver set one, so a
                // missing RESULT reads as false.
                final boolean didSucceed = this.getResultExtras(true).getBoolean("RESULT");
                logger.debug("::onReceive [userPermissionsReady] {} : {}", "RESULT", didSucceed);
            }
        };

        logger.debug("::sendOrderedBroadcast {}", userPermissionsReady.getAction());
        context.sendOrderedBroadcast(userPermissionsReady, CMD_PERMISSION, ackReceiver, null, 0, null, null);
    }

    /**
     * Receiver to use as result for sending broadcasts to SSDK which needs to know if the broadcast had an
     * unsuccessful result for purposes of logging and reporting to the user.
     */
    private static class UserPermissionsResultReceiver extends BroadcastReceiver {
        private final boolean reportError;

        /**
         * Create a result receiver with given error reporting strategy.
         *
         * @param reportError whether an error should be reported to the user if the broadcast fails
         */
        public UserPermissionsResultReceiver(final boolean reportError) {
            this.reportError = reportError;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing RESULT reads as false and is treated as a failure.
            final boolean didSucceed = this.getResultExtras(true).getBoolean("RESULT");
            logger.debug("::onReceive [setUserPermissions] {} : {}", "RESULT", didSucceed);
            if (!didSucceed) {
                logger.error("Failed to set user permissions");
                if (reportError) {
                    Controller.getInstance().foregroundRequired();
                    ToastWrapper.show(context, R.string.setUserPermissionsFailed);
                }
            }
        }
    }
}
