/*
 * Handles the device's authentication button broadcast. Every press asks the Controller to bring
 * the app forward, and a press whose BUTTON_TYPE extra is "logout", in any letter case, also logs
 * the user out on a new thread.
 */
package com.brarorex.ricoh.ssdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.device.controller.Controller;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthButtonListener extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AuthButtonListener.class);

    public void onReceive(final Context context, final Intent intent) {
        logger.debug("::onReceive {}", intent.getAction());
        // Runs for every press, before and regardless of the logout check.
        Controller.getInstance().foregroundRequired();
        if (isLogoutPressed(intent)) {
            logoutButtonPressed();
        }
    }

    private void logoutButtonPressed() {
        // A fresh thread per press keeps the logout off the broadcast's thread; two quick presses
        // start two logouts.
        new Thread() {
            @Override
            public void run() {
                final Controller controller = Controller.getInstance();
                controller.logoutUser();
            }
        }.start();
    }

    private boolean isLogoutPressed(final Intent intent) {
        final String buttonType = intent.getStringExtra("BUTTON_TYPE");
        // A missing extra gives null, which matches nothing.
        return StringUtils.equalsIgnoreCase(buttonType, "logout");
    }
}
