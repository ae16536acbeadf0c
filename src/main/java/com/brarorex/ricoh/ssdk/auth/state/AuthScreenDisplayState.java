/*
 * Tracks whether the auth screen display is restricted. It holds one boolean that starts as true
 * and passes each update to the registered listeners. initialise registers this receiver for
 * restriction-change broadcasts, then sends an ordered query broadcast whose final result receiver
 * reports the current value. Both paths end in updateRestricted, which overwrites the flag and
 * calls every listener with the new value.
 */
package com.brarorex.ricoh.ssdk.auth.state;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthScreenDisplayState extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AuthScreenDisplayState.class);

    private final List<AuthScreenDisplayStateListener> listeners = new ArrayList<>();

    /**
     * Stays true until the first query result or change broadcast arrives, so isRestricted reports
     * restricted before then.
     */
    private boolean restricted = true;

    public interface AuthScreenDisplayStateListener {
        void onAuthScreenDisplayStateUpdate(boolean restricted);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        logger.debug("::onReceive action={}", action);

        if (StringUtils.equals(action,
                "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_RESTRICT_DISP_AUTH_SCREEN")) {
            updateRestricted(intent.getExtras());
        }
    }

    public void initialise(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_RESTRICT_DISP_AUTH_SCREEN");
        // Only broadcasters holding this permission can reach onReceive, and the null scheduler
        // makes onReceive run on the main thread.
        context.registerReceiver(this, filter, "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_UI_EVENT_PERMISSION", null);

        obtainCurrentState(context);
    }

    public void registerListener(AuthScreenDisplayStateListener listener) {
        // A duplicate registration is ignored, so each listener is called once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(AuthScreenDisplayStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isRestricted() {
        return restricted;
    }

    private void obtainCurrentState(Context context) {
        logger.debug("Obtaining current state");
        Intent broadcastIntent = new Intent(
            "jp.co.velralio.isdk.sdkservice.auth.custom.ui.GET_RESTRICT_DISP_AUTH_SCREEN_STATUS");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("::onReceive [current state] action={}", intent.getAction());
                // getResultExtras(true) yields an empty bundle when no receiver set result extras,
                // so a missing RESTRICT key reads as false instead of failing.
                updateRestricted(getResultExtras(true));
            }
        };
        // The anonymous receiver is the final result receiver and runs after every other receiver
        // of this ordered broadcast; the initial result code is RESULT_OK.
        context.sendOrderedBroadcast(broadcastIntent, null, receiver, null,
            Activity.RESULT_OK, null, null);
    }

    private void updateRestricted(Bundle extras) {
        // Bundle.getBoolean returns false when the key is absent.
        boolean restricted = extras.getBoolean("RESTRICT");
        this.restricted = restricted;
        logger.debug("Display restricted = {}", restricted);
        // Listeners are called on every update, even when the value has not changed.
        for (AuthScreenDisplayStateListener listener : listeners) {
            listener.onAuthScreenDisplayStateUpdate(restricted);
        }
    }
}
