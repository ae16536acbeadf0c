/*
 * Tells the device's system settings service whether this app runs in function-priority
 * compatibility mode. It sends a broadcast carrying the app's package name and a 1/0 flag read
 * from the device-specific config.
 */
package com.brarorex.ricoh.ssdk.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionPriorityCompatibility {
    private static final Logger logger = LoggerFactory.getLogger(FunctionPriorityCompatibility.class);

    public void set(Context context) {
        // The config must be a RicohDeviceSpecificConfig for this cast; when it is null, no
        // broadcast is sent at all.
        RicohDeviceSpecificConfig deviceSpecificConfig = (RicohDeviceSpecificConfig)
                Controller.getInstance().getDeviceSpecificConfig();

        if (deviceSpecificConfig == null) {
            logger.error("Skipping broadcast - failed to get config");
            return;
        }

        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.system.setting.SET_PRIORITY_APP_COMPATIBILITY_MODE");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());

        // The boolean is sent as an int extra: 1 for enabled, 0 for disabled.
        int enable = deviceSpecificConfig.isFunctionPriorityCompatibilityEnabled() ? 1 : 0;
        intent.putExtra("ENABLE", enable);
        logger.debug("::sendBroadcast {} (enable={})", intent.getAction(), enable);
        context.sendBroadcast(intent);
    }
}
