/*
 * Controls the device's system reset timer for this app by broadcasting lock and unlock commands
 * to the SDK service, on top of the prevent and allow calls inherited from
 * LockableDeviceTransition. A timer restart is done as a lock followed at once by an unlock.
 * restartTimer flags the restart and takes a lock under its own id. The receiver registered by
 * onAppStart releases that lock when the service reports the lock result. onAppStart therefore has
 * to run before restartTimer for the release to happen.
 */
package com.brarorex.ricoh.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemReset extends LockableDeviceTransition {
    private static final Logger logger = LoggerFactory.getLogger(SystemReset.class);

    /**
     * Created lazily under the class lock by getInstance, so all callers share one timer-restart
     * flag.
     */
    private static SystemReset instance;

    private static final int SYSTEM_RESET_LOCK_SUCCESS = 0;
    private static final int SYSTEM_RESET_LOCK_FAILURE = 1;
    /**
     * Set by restartTimer and cleared by the lock-result receiver; compareAndSet there lets only
     * one receiver call allow per restart, even if several receivers are registered.
     */
    private final AtomicBoolean timerRestartRequired;
    private final String TIMER_RESTART_LOCK_ID;

    public static synchronized SystemReset getInstance() {
        if (instance == null) {
            instance = new SystemReset();
        }
        return instance;
    }

    private SystemReset() {
        this.timerRestartRequired = new AtomicBoolean();
        this.TIMER_RESTART_LOCK_ID = "timer-restart";
    }

    @Override
    protected boolean sendPreventBroadcast(Context context) {
        sendBroadcast("jp.co.velralio.isdk.sdkservice.system.SystemManager.LOCK_SYSTEM_RESET", context);
        // Always reports the broadcast as sent; the service's answer arrives later as a separate
        // lock-result broadcast.
        return true;
    }

    @Override
    protected void sendAllowBroadcast(Context context) {
        sendBroadcast("jp.co.velralio.isdk.sdkservice.system.SystemManager.UNLOCK_SYSTEM_RESET", context);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    public void restartTimer(final Context context) {
        // While a lock is held the timer is not running, so no flag is set and no lock is taken.
        if (isPrevented()) {
            logger.debug("Cannot restart system reset timer as it is not currently running");
        } else {
            logger.debug("Restarting system reset timer");
            timerRestartRequired.set(true);
            // This lock id is the one the receiver later passes to allow.
            prevent(context, TIMER_RESTART_LOCK_ID);
        }
    }


    /**
     * Starts monitoring the system reset lock result and releases the
     * system reset lock when the app starts.
     *
     * @param context The Android context.
     */
    public void onAppStart(final Context context) {
        // The receiver is registered before the unlock is sent; each call registers another
        // receiver, and nothing here unregisters it.
        monitorSystemResetLockResult(context);
        sendAllowBroadcast(context);
    }

    private void sendBroadcast(final String action, final Context context) {
        final Intent intent = new Intent(action);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        logger.debug("::sendBroadcast {}", action);
        // Only receivers holding the SDK command permission get the command.
        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
    }

    private void monitorSystemResetLockResult(final Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velralio.isdk.sdkservice.system.SystemManager.LOCK_SYSTEM_RESET_RESULT");
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                // A missing RESULT reads as 1, the failure code; the result is only logged, and
                // the restart lock is released either way.
                int result = intent.getIntExtra("RESULT", 1);
                logger.debug("::onReceive {}, locked = {}", intent.getAction(), result == SYSTEM_RESET_LOCK_SUCCESS);
                if (timerRestartRequired.compareAndSet(true, false)) {
                    logger.debug("Allowing system reset immediately after it has been prevented to restart the timer");
                    allow(context, TIMER_RESTART_LOCK_ID);
                }
            }
        },
        filter, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);
    }
}
