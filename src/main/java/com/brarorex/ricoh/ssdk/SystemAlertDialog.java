/*
 * Asks the device's panel service, through broadcast intents, to show, update or hide a system
 * alert dialog for this app. Every intent carries the app's package name and the main activity's
 * class name. Show and update also carry the app type, a state string and the text to display. The
 * methods keep no state, so hide can be sent without a prior display.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;
import android.content.Intent;

import com.brarorex.android.common.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemAlertDialog {
    private static final Logger logger = LoggerFactory.getLogger(SystemAlertDialog.class);

    /**
     * Display and update differ only in the intent action; both go through displayAlert with the
     * same extras.
     */
    public static void display(final Context context, final AppType appType, final String appState,
            final String appDisplayText) {
        displayAlert(context, "jp.co.velralio.isdk.sdkservice.panel.intent.AlertDialog.DISPLAY_ALERT_DIALOG", appType,
                appState, appDisplayText);
    }

    public static void update(final Context context, final AppType appType, final String appState,
            final String appDisplayText) {
        displayAlert(context, "jp.co.velralio.isdk.sdkservice.panel.intent.AlertDialog.UPDATE_ALERT_DIALOG", appType,
                appState, appDisplayText);
    }

    /**
     * Hide sends only the package and activity extras, with no type, state or text.
     */
    public static void hide(final Context context) {
        final Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.panel.intent.AlertDialog.HIDE_ALERT_DIALOG");
        addApplicationDetails(context, intent);
        sendBroadcast(context, intent);
    }

    private static void displayAlert(final Context context, final String action, final AppType appType,
            final String appState, final String appDisplayText) {
        final Intent intent = new Intent(action);
        addApplicationDetails(context, intent);
        // The extra holds the enum's string value rather than its ordinal; for every constant here
        // that value matches the constant's name.
        intent.putExtra("APP_TYPE", appType.getValue());
        intent.putExtra("STATE", appState);
        intent.putExtra("STATE_REASON", appDisplayText);
        sendBroadcast(context, intent);
    }

    private static void addApplicationDetails(final Context context, final Intent intent) {
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        // The activity named is always MainActivity, whichever activity is showing.
        intent.putExtra("ACTIVITY_NAME", MainActivity.class.getName());
    }

    private static void sendBroadcast(final Context context, final Intent intent) {
        logger.debug("::sendBroadcast {} - arguments: {}", intent.getAction(), intent.getExtras());
        // No receiver permission is given, so any receiver registered for the action can get it.
        context.sendBroadcast(intent);
    }

    /**
     * getValue is package-private, so only code in this package reads the string values.
     */
    public enum AppType
    {
        COPIER("COPIER"), 
        SCANNER("SCANNER"), 
        PRINTER("PRINTER"), 
        FAX("FAX");
        
        private final String value;

        private AppType(final String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }
}
