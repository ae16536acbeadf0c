/*
 * Shared lock against the device going offline, built on the lock id counting in
 * LockableDeviceTransition. The prevent side sends a lock broadcast through BroadcastWithResult
 * and waits for its RESULT flag. The allow side sends an unlock broadcast without waiting. Both
 * carry this app's package name.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceOffline extends LockableDeviceTransition {

    private static final Logger logger = LoggerFactory.getLogger(DeviceOffline.class);

    private static DeviceOffline instance;
    private final BroadcastWithResult broadcastWithResult = new BroadcastWithResult();

    private DeviceOffline() {
    }

    /**
     * Synchronized so concurrent first calls create one instance, which all callers then share
     * along with its lock id set.
     */
    public static synchronized DeviceOffline getInstance() {
        if (instance == null) {
            instance = new DeviceOffline();
        }

        return instance;
    }

    @Override
    protected boolean sendPreventBroadcast(Context context) {
        Intent preventIntent = createIntent(context, "jp.co.velralio.isdk.sdkservice.system.OfflineManager.LOCK_OFFLINE");
        // Blocks up to five seconds; false means no lock was confirmed, so the caller's lock id is
        // not recorded.
        return broadcastWithResult.send(preventIntent, context);
    }

    @Override
    protected void sendAllowBroadcast(Context context) {
        Intent allowIntent = createIntent(context, "jp.co.velralio.isdk.sdkservice.system.OfflineManager.UNLOCK_OFFLINE");
        logger.debug("::sendBroadcast {}", allowIntent.getAction());
        context.sendBroadcast(allowIntent);
    }


    @Override
    protected Logger getLogger() {
        return logger;
    }

    private Intent createIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());

        return intent;
    }

    /**
     * Sends the unlock broadcast directly, without consulting or changing lockIds.
     */
    public void onAppStart(Context context) {
        sendAllowBroadcast(context);
    }
}
