/*
 * Singleton that gives the LockableDeviceTransition base the device's logout lock and unlock
 * broadcasts. Each broadcast is tagged with this app's package name so the receiving side can tell
 * which app holds the lock. sendPreventBroadcast returns whether the lock request succeeded, while
 * the allow broadcast's result is only logged. onAppStart sends the unlock request directly, so
 * startup releases any logout lock registered under this package.
 */
package com.brarorex.ricoh.ssdk.auth.logout;

import android.content.Context;
import android.content.Intent;

import com.brarorex.ricoh.ssdk.BroadcastWithResult;
import com.brarorex.ricoh.ssdk.LockableDeviceTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLogout extends LockableDeviceTransition
{
    private static final Logger logger = LoggerFactory.getLogger(DeviceLogout.class);

    private static DeviceLogout instance;

    private final BroadcastWithResult broadcastWithResult;

    private DeviceLogout()
    {
        this.broadcastWithResult = new BroadcastWithResult();
    }

    /**
     * Creates the one instance lazily; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized DeviceLogout getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceLogout();
        }
        return instance;
    }

    @Override
    protected boolean sendPreventBroadcast(Context context)
    {
        Intent intent = createIntent(context, "jp.co.velralio.isdk.sdkservice.auth.LOCK_LOGOUT");
        return broadcastWithResult.send(intent, context);
    }

    @Override
    protected void sendAllowBroadcast(Context context)
    {
        Intent intent = createIntent(context, "jp.co.velralio.isdk.sdkservice.auth.UNLOCK_LOGOUT");
        boolean result = broadcastWithResult.send(intent, context);
        logger.debug("Result = {}", result);
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    private Intent createIntent(Context context, String action)
    {
        Intent intent = new Intent(action);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        return intent;
    }

    public void onAppStart(Context context)
    {
        this.sendAllowBroadcast(context);
    }
}
