/*
 * Requests and releases the device's offline-mode lock by broadcasting action intents that carry
 * this app's package name. lock sends its intent through BroadcastWithResult and returns the
 * boolean that call yields. unlock sends a plain broadcast and returns nothing, so the caller
 * never learns whether the unlock took effect.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for locking/unlocking the Ricoh offline mode.
 */
public class DeviceOfflineLock {
    private static final Logger logger = LoggerFactory.getLogger(DeviceOfflineLock.class);

    private final BroadcastWithResult broadcastWithResult = new BroadcastWithResult();

    public boolean lock(Context context) {
        logger.debug("Locking device offline mode");
        Intent intent = createIntent("jp.co.velralio.isdk.sdkservice.system.OfflineManager.LOCK_OFFLINE", context);
        boolean result = broadcastWithResult.send(intent, context);
        logger.debug("Result = {}", result);
        return result;
    }

    public void unlock(Context context) {
        Intent intent = createIntent("jp.co.velralio.isdk.sdkservice.system.OfflineManager.UNLOCK_OFFLINE", context);
        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);
    }

    private Intent createIntent(String action, Context context) {
        Intent intent = new Intent(action);
        // Every request carries the sending package under the PACKAGE_NAME extra.
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        return intent;
    }
}
