/*
 * Sends a one-way broadcast asking the system service to power on the hard disk, naming this app's
 * package and reaching only receivers that hold the command permission.
 */
package com.brarorex.ricoh.ssdk.storage;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HDDBoot {
    private static final Logger logger = LoggerFactory.getLogger(HDDBoot.class);
    private final Context context;

    HDDBoot(final Context context) {
        this.context = context;
    }

    void boot() {
        final Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.system.Hdd.POWER_ON_HDD");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());

        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");

        logger.debug("::sendBroadcast {}", intent.getAction());
    }
}
