package com.brarorex.ricoh.ssdk.auth.logout;

import android.content.Context;
import android.content.Intent;

import com.brarorex.ricoh.ssdk.BroadcastWithResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device logout lock determines whether the device can be logged out.
 */
public class DeviceLogoutLock {
    private static final Logger logger = LoggerFactory.getLogger(DeviceLogoutLock.class);

    private final BroadcastWithResult broadcastWithResult = new BroadcastWithResult();

    /**
     * Locks the device against logout.
     *
     * @param context Application context we are running in.
     * @return True if the lock request was granted by the device.
     */
    public boolean lock(Context context) {
        logger.debug("Locking device logout");
        Intent intent = createIntent("jp.co.velralio.isdk.sdkservice.auth.LOCK_LOGOUT", context);
        boolean result = broadcastWithResult.send(intent, context);
        logger.debug("Result = {}", result);
        return result;
    }

    /**
     * Unlocks the device from locked mode and allows the user to log out of the device.
     *
     * @param context Application context we are running in.
     * @return True if the unlock request was granted by the device.
     */
    public boolean unlock(Context context) {
        logger.debug("Unlocking device logout");
        Intent intent = createIntent("jp.co.velralio.isdk.sdkservice.auth.UNLOCK_LOGOUT", context);
        boolean result = broadcastWithResult.send(intent, context);
        logger.debug("Result = {}", result);
        return result;
    }

    private Intent createIntent(String action, Context context) {
        Intent intent = new Intent(action);
        // LogoutLockState keys its lock set by this package name.
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        return intent;
    }
}
