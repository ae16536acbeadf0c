/*
 * The power mode is learned passively: onAppStart registers a receiver for power mode result
 * broadcasts, and each one overwrites a volatile field. wake reads that field and, if it is
 * outside the awake range, sends a controller state request and blocks until its result or
 * timeout. Until the first result broadcast arrives the mode is unknown, so wake always sends the
 * request.
 */
package com.brarorex.ricoh.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the device power mode and sends a broadcast requesting the controller state to be recovered
 * when the device is not awake.
 */
public class DevicePowerMode {
    private static final Logger logger = LoggerFactory.getLogger(DevicePowerMode.class);
    private static final int ENGINE_OFF_POWER_MODE = 4;
    private static final int NORMAL_POWER_MODE = 0;
    private static final int UNKNOWN_POWER_MODE = -1;
    private static final int CONTROLLER_STATE_FUSING_UNIT_OFF = 0;
    // initial state
    private volatile int currentPowerMode = UNKNOWN_POWER_MODE;
    /**
     * Writes from this receiver reach any thread calling wake through the volatile
     * currentPowerMode field.
     */
    private final BroadcastReceiver powerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("::onReceive {}", intent.getAction());
            if ("jp.co.velralio.isdk.sdkservice.system.PowerMode.POWER_MODE_RESULT".equals(action)) {
                // A result broadcast without the extra resets the mode to unknown, which counts as
                // not awake.
                int powerMode = intent.getIntExtra("POWER_MODE", UNKNOWN_POWER_MODE);
                logger.debug("Power mode = {}", powerMode);
                DevicePowerMode.this.currentPowerMode = powerMode;
            }
        }
    };
    private final Context context;

    public DevicePowerMode(Context context) {
        this.context = context;
    }

    /**
     * Attempts to wake the device if the last known power mode is not an awake one.
     */
    public void wake() {
        if (!isAwake()) {
            recoverStateTo(CONTROLLER_STATE_FUSING_UNIT_OFF);
        } else {
            logger.debug("Not waking device as device is already awake");
        }
    }

    void onAppStart(Context context) {
        IntentFilter intentFilter = new IntentFilter("jp.co.velralio.isdk.sdkservice.system.PowerMode.POWER_MODE_RESULT");
        logger.debug("Registering power mode broadcast receiver");
        // Only senders holding the SDK app event permission can deliver to this receiver; before
        // this call no power mode updates are received.
        context.registerReceiver(powerModeReceiver, intentFilter,
                "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);
    }

    private void recoverStateTo(int value) {
        logger.debug("Attempting to recover controller state to = {}", value);
        String packageName = this.context.getPackageName();
        Intent intent = new Intent();
        intent.setAction("jp.co.velralio.isdk.sdkservice.system.PowerMode.CONTROLLER_STATE_REQUEST");
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("STATE", value);

        BroadcastWithResult broadcastWithResult = new BroadcastWithResult();
        // Blocks the calling thread for up to five seconds; the result is only logged, and
        // currentPowerMode is not changed here.
        boolean result = broadcastWithResult.send(intent, this.context);
        logger.debug("Controller state recover result = {}", result);
    }

    private boolean isAwake() {
        int powerMode = currentPowerMode;
        // Awake means 0 to 3: mode 0 is awake, while mode 4 or the initial -1 is not, so wake
        // sends a recovery request for them.
        return (powerMode >= NORMAL_POWER_MODE) && (powerMode < ENGINE_OFF_POWER_MODE);
    }
}
