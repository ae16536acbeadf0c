/*
 * Reacts to PANEL_STATE_RESULT broadcasts from the panel service, but only after the Controller is
 * initialized. A state of ON asks the Controller to bring the app to the foreground. Any other
 * state counts as sleeping; unless device-initiated login handling takes over logout, it triggers
 * the Controller's inactivity handling on a new thread. Broadcasts with other actions are only
 * logged.
 */
package com.brarorex.ricoh.ssdk.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.auth.DeviceInitiatedLoginStateListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelStateReceiver extends BroadcastReceiver
{
    private static final Logger logger = LoggerFactory.getLogger(PanelStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        logger.debug("::onReceive {}", intent.getAction());

        final Controller controller = Controller.getInstance();

        // Broadcasts that arrive before initialization are dropped, not queued for later.
        if (!controller.isInitialized())
        {
            logger.error("Controller not initialized yet, ignore broadcast.");
            return;
        }

        if (isPanelStateAction(intent))
        {
            logger.debug("Received panel state: {}", intent.getIntExtra("PANEL_STATE", PanelState.UNKNOWN));
        }

        if (isResuming(intent))
        {
            logger.debug("Bringing to foreground on panel start");
            controller.foregroundRequired();
        }
        else if (isSleeping(intent))
        {
            logger.debug("Sleeping");
            // When this returns true, the sleep is left to the login-state listener and no
            // inactivity is triggered here.
            if (DeviceInitiatedLoginStateListener.shouldHandleLogout())
            {
                return;
            }

            logger.debug("Triggering inactivity");
            // Runs the inactivity handling on its own thread, so onReceive returns without waiting
            // for it.
            new Thread()
            {
                @Override
                public void run()
                {
                    controller.onInactivityDetected();
                }
            }.start();
        }
    }

    private boolean isPanelStateAction(Intent intent)
    {
        return StringUtils.equals(intent.getAction(), "jp.co.velralio.isdk.sdkservice.panel.PANEL_STATE_RESULT");
    }

    private boolean isResuming(Intent intent)
    {
        // The default of DISPLAY_OFF means a result without the extra never counts as resuming.
        return isPanelStateAction(intent) &&
                intent.getIntExtra("PANEL_STATE", PanelState.DISPLAY_OFF) == PanelState.ON;
    }

    private boolean isSleeping(Intent intent)
    {
        // The default of ON means a missing extra never counts as sleeping; DISPLAY_OFF (1), SLEEP
        // (2) or an explicit -1 all do.
        return isPanelStateAction(intent) &&
                intent.getIntExtra("PANEL_STATE", PanelState.ON) != PanelState.ON;
    }
}
