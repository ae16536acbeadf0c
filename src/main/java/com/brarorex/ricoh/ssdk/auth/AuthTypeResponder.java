/*
 * Answers the SDK service's query about which custom authentication features this app provides,
 * then announces that the app's custom authentication is ready. The answer is a map of three
 * flags, all true, stored in the broadcast's result extras under the app's package name. Result
 * extras are passed back only for ordered broadcasts, so the query has to arrive as one.
 */
package com.brarorex.ricoh.ssdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTypeResponder extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AuthTypeResponder.class);

    private static final String CUSTOM_AUTH_FLOW_KEY = "login_ui";
    private static final String CUSTOM_AUTH_LOGIC_KEY = "login_logic";
    private static final String COST_RECOVERY_KEY = "accounting";
    private static final String COMMAND_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_AUTH_CMD_PERMISSION";

    public void onReceive(final Context context, final Intent intent) {
        logger.debug("::onReceive {}", intent.getAction());

        final HashMap<String, Boolean> responseMap = new HashMap<>();
        responseMap.put(COST_RECOVERY_KEY, true);
        responseMap.put(CUSTOM_AUTH_FLOW_KEY, true);
        responseMap.put(CUSTOM_AUTH_LOGIC_KEY, true);

        // getResultExtras(true) creates the result Bundle when none exists; HashMap is
        // Serializable, which putSerializable requires.
        getResultExtras(true).putSerializable(context.getPackageName(), responseMap);

        final String readyIntent = "jp.co.velralio.isdk.sdkservice.auth.custom.NOTIFY_CUSTOM_AUTH_READY";
        logger.debug("::sendBroadcast {}", readyIntent);
        final Intent broadcast = new Intent(readyIntent);
        broadcast.putExtra("PACKAGE_NAME", context.getPackageName());
        // The ready notice names this app by package and goes only to receivers holding the custom
        // auth command permission.
        context.sendBroadcast(broadcast, COMMAND_PERMISSION);
    }
}
