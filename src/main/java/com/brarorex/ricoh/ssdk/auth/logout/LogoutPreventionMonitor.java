/*
 * Tracks which apps currently hold a device logout lock by listening to the same lock and unlock
 * broadcasts that DeviceLogout sends. The lock receiver records a package only when an earlier
 * receiver has already answered the ordered broadcast with RESULT true, and the unlock receiver
 * removes it. isLogoutPrevented reports whether any package remains. All access to the set
 * synchronizes on the monitor instance.
 */
package com.brarorex.ricoh.ssdk.auth.logout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarorex.device.tracking.TrackingController;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutPreventionMonitor
{
    private static final Logger logger = LoggerFactory.getLogger(LogoutPreventionMonitor.class);

    private final AllowLogoutReceiver allowLogoutReceiver = new AllowLogoutReceiver();
    private final PreventLogoutReceiver preventLogoutReceiver = new PreventLogoutReceiver();

    private final Context context;
    /**
     * A set, so repeated lock grants from one package count once and a single unlock releases
     * them.
     */
    private final Set<String> applicationsPreventingLogout = new HashSet<>();

    public LogoutPreventionMonitor(Context context)
    {
        this.context = context;
    }

    public synchronized boolean isLogoutPrevented()
    {
        return !applicationsPreventingLogout.isEmpty();
    }

    public void startMonitoring()
    {
        logger.debug("Starting monitoring");

        registerReceiver(this.preventLogoutReceiver, "jp.co.velralio.isdk.sdkservice.auth.LOCK_LOGOUT");
        registerReceiver(this.allowLogoutReceiver, "jp.co.velralio.isdk.sdkservice.auth.UNLOCK_LOGOUT");
    }

    private void registerReceiver(BroadcastReceiver receiver, String action)
    {
        IntentFilter intentFilter = new IntentFilter(action);
        // A priority of -1000 places these receivers after receivers with higher priority in the
        // ordered broadcast, so the result extras they read already hold the earlier answer.
        intentFilter.setPriority(-1000);

        context.registerReceiver(receiver, intentFilter);
    }

    public synchronized void clear()
    {
        applicationsPreventingLogout.clear();
    }

    private class PreventLogoutReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            logger.debug("::onReceive [{}] action={} packageName={}", getClass().getSimpleName(), intent.getAction(),
                    packageName);

            // Passing false creates no empty bundle; null means no earlier receiver has set a
            // result yet, and the package is not recorded.
            Bundle resultExtra = getResultExtras(false);

            if (resultExtra == null)
            {
                logger.error("Broadcast is being processed prior to Ricoh processing it");
                return;
            }

            boolean preventLogout = resultExtra.getBoolean("RESULT");
            logger.debug("Preventing logout = {}", preventLogout);
            if (preventLogout)
            {
                // Locks on the outer instance, the same lock held by isLogoutPrevented and clear.
                synchronized (LogoutPreventionMonitor.this)
                {
                    applicationsPreventingLogout.add(packageName);
                }
            }
        }
    }

    private class AllowLogoutReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            logger.debug("::onReceive [{}] action={} packageName={}", getClass().getSimpleName(), intent.getAction(),
                    packageName);

            synchronized (LogoutPreventionMonitor.this)
            {
                // An unlock from a package not in the set is ignored, so stray or repeated unlocks
                // leave the set and the retry wait untouched.
                if (applicationsPreventingLogout.contains(packageName))
                {
                    applicationsPreventingLogout.remove(packageName);
                    if (applicationsPreventingLogout.isEmpty())
                    {
                        // Clears the tracking controller's lock retry wait only when the last lock
                        // holder is removed.
                        TrackingController.getInstance().clearLockRetryWait();
                    }
                }
            }
        }
    }
}
