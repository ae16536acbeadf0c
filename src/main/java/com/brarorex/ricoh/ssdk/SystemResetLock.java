/*
 * Remembers whether the app wants the device's system reset locked, and sends lock or unlock
 * broadcasts so that the lock is held only while an activity is resumed. lock and unlock flip the
 * requested flag and broadcast immediately where appropriate. While a request is outstanding, the
 * lifecycle callbacks re-send lock on resume and unlock on pause. These callbacks fire only after
 * the instance is registered with the Application. All methods that change state are synchronized
 * on the instance.
 */
package com.brarorex.ricoh.ssdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a wrapper around the Ricoh lock/unlock system reset.
 * <p/>
 * While a lock has been requested, the system reset is unlocked when the
 * app is placed in the background and locked again when it returns to
 * the foreground.
 */
public class SystemResetLock implements Application.ActivityLifecycleCallbacks {
    private static final Logger logger = LoggerFactory.getLogger(SystemResetLock.class);

    /**
     * Written only by the resume and pause callbacks. It stays false until the first resume, so a
     * lock requested before then is broadcast on that resume.
     */
    private volatile boolean isInForeground;
    private final AtomicBoolean lockRequested = new AtomicBoolean(false);

    public synchronized void lock(Context context) {
        // A repeated lock call while a request is outstanding does nothing. A request made in the
        // background is still recorded.
        if (lockRequested.compareAndSet(false, true)) {
            if (isInForeground) {
                sendBroadcast("jp.co.velralio.isdk.sdkservice.system.SystemManager.LOCK_SYSTEM_RESET", context);
            } else {
                logger.debug("Cannot lock as app is in the background");
            }
        } else {
            logger.debug("Lock already requested");
        }
    }

    public synchronized void unlock(Context context) {
        // Sends unlock whenever a request was outstanding, even if onActivityPaused has already
        // sent one.
        if (lockRequested.compareAndSet(true, false)) {
            sendBroadcast("jp.co.velralio.isdk.sdkservice.system.SystemManager.UNLOCK_SYSTEM_RESET", context);
        } else {
            logger.debug("Unlock not required as no lock has been requested");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        logger.debug("onResume");
        isInForeground = true;
        // Re-acquires the lock that onActivityPaused released.
        if (lockRequested.get()) {
            sendBroadcast("jp.co.velralio.isdk.sdkservice.system.SystemManager.LOCK_SYSTEM_RESET", activity.getApplicationContext());
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        logger.debug("onPause");
        isInForeground = false;
        if (lockRequested.get()) {
            sendBroadcast("jp.co.velralio.isdk.sdkservice.system.SystemManager.UNLOCK_SYSTEM_RESET", activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void sendBroadcast(String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        logger.debug("::sendBroadcast {}", action);
        // The broadcast reaches only receivers that hold the SDK command permission.
        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
    }
}
