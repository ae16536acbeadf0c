/*
 * Logs a user in on the device through two broadcasts. send first announces, as an ordered
 * broadcast, that the auth screen is displayed, and passes the receiver from
 * createLoginBroadcaster as that broadcast's final result receiver. That receiver runs after the
 * other receivers have handled the announcement, and only then sends the login request with the
 * sanitised username and the password, to receivers holding COMMAND_PERMISSION.
 */
package com.brarorex.ricoh.ssdk.auth.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter;
import com.brarorex.util.Redact;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoginBroadcastSender {
    private static final Logger logger = LoggerFactory.getLogger(LoginBroadcastSender.class);
    private static final String COMMAND_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_LOGIC_CMD_PERMISSION";
            
    public void send(final Context context, final String username, final String password) {
        final BroadcastReceiver receiver = createLoginBroadcaster(username, password);

        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.NOTIFY_AUTH_SCREEN_DISP_STATE");
        intent.putExtra("DISP_STATE", true);
        logBroadcastSent(intent.getAction());

        // Activity.RESULT_OK is only the starting result code; the result receiver never reads the
        // code, so it sends the login request whatever the other receivers set.
        context.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, null);
    }
    
    private BroadcastReceiver createLoginBroadcaster(final String username, final String password) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("::onReceive {}", intent.getAction());
                Intent intentLogin = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.REQ_LOGIN");
                intentLogin.putExtra("USER_ID", convertUsername(username));
                intentLogin.putExtra("PASSWORD", password);

                logBroadcastSent(intentLogin.getAction());
                context.sendBroadcast(intentLogin, COMMAND_PERMISSION);
            }
        };
    }
    
    private void logBroadcastSent(final String action) {
        logger.debug("::sendBroadcast {}", action);
    }

    private static String convertUsername(String username) {
        // The username is only sanitised here, not hashed, so for example "jo smith:a" is sent as
        // "jo_smith-a". username must not be null, because equals is called on it below.
        String sanitisedUsername = SmartSdkCompatibleUsernameConverter.sanitise(username);
        if (!username.equals(sanitisedUsername)) {
            logger.debug("Incompatible username {} converted to {}", Redact.redactEmail(username), Redact.redactEmail(sanitisedUsername));
        }
        return sanitisedUsername;
    }
}
