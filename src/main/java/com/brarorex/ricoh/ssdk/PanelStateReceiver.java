/*
 * Listens for operator-panel broadcasts and tracks whether the panel is asleep in a static flag
 * that other code reads through isSleeping(). A boot notice, or a panel-state result reporting on,
 * clears the flag and asks the Controller to bring the app to the foreground. A panel-state result
 * with any other state sets the flag. It then either logs out the logged-in user on a new thread
 * or, when no one is logged in, brings the app to the foreground.
 */
package com.brarorex.ricoh.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.android.common.ApplicationEventHandler;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.util.SimpleLoggerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PanelStateReceiver extends BroadcastReceiver {

    private static final Logger logger = SimpleLoggerFactory.getLogger(PanelStateReceiver.class);

    /**
     * Static, so every receiver instance and every isSleeping() caller sees the same value; only
     * onReceive writes it.
     */
    private static boolean sleeping = false;
    private static final int STATE_ON = 0x0;
    private static final int STATE_OFF = 0x1;

    @Override
    public void onReceive(Context context, Intent intent) {

        logger.debug("::onReceive {}", intent.getAction());

        // Resume and boot are tested before sleep, so a state result of on never reaches the sleep
        // branch.
        if(isResuming(intent) || isBooting(intent)) {
            logger.debug("Resuming or booting");
            sleeping = false;

            Controller.getInstance().foregroundRequired();
        }
        else if (isSleeping(intent)) {
            logger.debug("Sleeping");
            sleeping = true;

            if(Controller.getInstance().isUserLoggedIn()) {
                logger.debug("Logging out user");
                // The logout runs on its own thread, so onReceive returns without waiting for it.
                new Thread() {
                    @Override
                    public void run() {
                        Controller.getInstance().logoutUser();
                    }
                }.start();
            } else  {
                ApplicationEventHandler.bringToForeground(Bundle.EMPTY, true);
            }
        }
    }

    public static boolean isSleeping() {
        return sleeping;
    }

    private boolean isBooting(Intent intent) {
        return StringUtils.equals(
                intent.getAction(),
                "jp.co.velralio.isdk.sdkservice.system.SystemManager.NOTIFY_PANEL_BOOTED");
    }

    private boolean isResuming(Intent intent) {
        boolean resuming = false;

        if(StringUtils.equals(intent.getAction(), "jp.co.velralio.isdk.sdkservice.panel.PANEL_STATE_RESULT")) {
            // A missing PANEL_STATE extra defaults to off here, so it does not count as resuming.
            int key = intent.getIntExtra("PANEL_STATE", STATE_OFF);
            resuming = key == STATE_ON;
        }

        return resuming;
    }

    private boolean isSleeping(Intent intent) {
        // This local shadows the static field of the same name and does not change it.
        boolean sleeping = false;
        if(StringUtils.equals(intent.getAction(), "jp.co.velralio.isdk.sdkservice.panel.PANEL_STATE_RESULT")) {
            // Here the default is on, so a result without the extra counts as neither resuming nor
            // sleeping and onReceive does nothing.
            int key = intent.getIntExtra("PANEL_STATE", STATE_ON);
            sleeping = key != STATE_ON;
        }

        return sleeping;
    }
}
