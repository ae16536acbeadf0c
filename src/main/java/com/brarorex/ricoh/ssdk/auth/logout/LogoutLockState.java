/*
 * Keeps the set of package names that currently hold the device logout lock, built by listening to
 * the same lock and unlock broadcasts that apps send. The lock receiver records the sender only
 * when the result extras of the ordered broadcast carry a true RESULT. The unlock receiver removes
 * the sender, and when the set becomes empty it clears the tracking controller's lock retry wait.
 * Nothing is collected until startMonitoring has been called. Every access to the set is
 * synchronized on this instance.
 */
package com.brarorex.ricoh.ssdk.auth.logout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarorex.android.common.MainApplication;
import com.brarorex.device.tracking.TrackingController;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for maintaining the lock state for the device,
 * and monitors whether the device can be logged out or not.
 */
public class LogoutLockState {
    private static final Logger logger = LoggerFactory.getLogger(LogoutLockState.class);

    private final LogoutLockReceiver logoutLockReceiver = new LogoutLockReceiver();
    private final LogoutUnlockReceiver logoutUnlockReceiver = new LogoutUnlockReceiver();

    private final Set<String> applicationsWithLock = new HashSet<String>();

    /**
     * @return Returns true if any applications have currently locked the
     * device from logout events.
     */
    public synchronized boolean isDeviceLogoutLocked() {
        return !applicationsWithLock.isEmpty();
    }

    public void startMonitoring() {
        logger.debug("Starting monitoring");
        registerReceiver(logoutLockReceiver, "jp.co.velralio.isdk.sdkservice.auth.LOCK_LOGOUT");
        registerReceiver(logoutUnlockReceiver, "jp.co.velralio.isdk.sdkservice.auth.UNLOCK_LOGOUT");
    }

    private void registerReceiver(BroadcastReceiver receiver, String broadcast) {
        IntentFilter intentFilter = new IntentFilter(broadcast);
        // Priority -1000 places these receivers late in the ordered broadcast, so earlier
        // receivers can set the result extras read below.
        intentFilter.setPriority(-1000);
        MainApplication.getContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * Empties the set without calling clearLockRetryWait.
     */
    public synchronized void clear() {
        applicationsWithLock.clear();
    }

    private class LogoutLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            logger.debug("::onReceive action={} packageName={}", intent.getAction(), packageName);

            // Passing false makes this return null, rather than a new empty bundle, when no
            // earlier receiver has set extras.
            final Bundle results = getResultExtras(false);
            if (results == null) {
                logger.error("Broadcast is being processed prior to Ricoh processing it");
            } else {
                // getBoolean returns false when RESULT is absent, so a missing flag counts as not
                // granted.
                boolean isLockGranted = results.getBoolean("RESULT");
                logger.debug("Lock granted by Ricoh = {}", isLockGranted);

                if (isLockGranted) {
                    synchronized (LogoutLockState.this) {
                        // Because this is a set, repeated grants for one package count once, and a
                        // single unlock releases that package.
                        applicationsWithLock.add(packageName);
                    }
                }
            }
        }
    }

    private class LogoutUnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            logger.debug("::onReceive action={} packageName={}", intent.getAction(), packageName);

            synchronized (LogoutLockState.this) {
                // Unlock needs no result; packages not in the set are ignored.
                if (applicationsWithLock.contains(packageName)) {
                    applicationsWithLock.remove(packageName);

                    // Only the change to an empty set triggers clearLockRetryWait, so an unlock
                    // for an unknown package never triggers it.
                    if (applicationsWithLock.isEmpty()) {
                        TrackingController.getInstance().clearLockRetryWait();
                    }
                }
            }
        }
    }
}
