/*
 * Reacts to the SDK service's system reset notice by telling the Controller that inactivity was
 * detected. If the app is in the background, the device is locked and the Controller reports it is
 * safe, it first shows a progress overlay. It then waits one second, hides the overlay and only
 * then passes the reset on. Otherwise it passes the reset on at once. register must be called
 * before any notice can arrive.
 */
package com.brarorex.ricoh.ssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;

import com.brarorex.android.common.ApplicationEventHandler;
import com.brarorex.android.common.ProgressOverlay;
import com.brarorex.device.controller.Controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SystemResetReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(SystemResetReceiver.class);
    /**
     * The wait in the delayed path, counted from the overlay's display callback until the overlay
     * is hidden and the reset is handled.
     */
    private static final int DELAY_MILLIS = 1000;

    private final Context applicationContext;
    private final ProgressOverlay progressOverlay;

    SystemResetReceiver(final Context applicationContext, final ProgressOverlay progressOverlay) {
        this.applicationContext = applicationContext;
        this.progressOverlay = progressOverlay;
    }

    void register() {
        final IntentFilter systemResetFilter = new IntentFilter("jp.co.velralio.isdk.sdkservice.system.SystemManager.SYSTEM_RESET_INFO");
        // Only senders holding the SDK event permission are accepted.
        applicationContext.registerReceiver(this, systemResetFilter, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.debug("::onReceive {}", intent.getAction());
        // If the device is locked and the app is in the background,
        // bring the app to the foreground before handling system reset.
        if (!ApplicationEventHandler.isRunningInForeground() && isDeviceLocked() && isSafeToBringToForeground()) {
            logger.debug("Foreground required");
        	delayHandleSystemReset();
        } else {
            handleSystemReset();
        }
    }

    private boolean isSafeToBringToForeground() {
        return Controller.getInstance().isSafeToBringToForeground();
    }

    private boolean isDeviceLocked() {
        return Controller.getInstance().getPlatform().isDeviceLocked();
    }

    private void delayHandleSystemReset() {
        logger.debug("Showing progress overlay");
        progressOverlay.display(() -> {
            // new Handler() binds to the Looper of the thread running the display callback, so
            // that callback must run on a looper thread such as the main thread.
            final Handler handler = new Handler();
            logger.debug("Handling system reset in {} ms", DELAY_MILLIS);
            handler.postDelayed(() -> {
                logger.debug("Hiding progress overlay");
            	progressOverlay.hide(applicationContext);
                // The overlay is hidden before the reset is passed on.
                handleSystemReset();
            }, DELAY_MILLIS);
        });
    }

    private void handleSystemReset() {
        // The Controller call runs on AsyncTask's shared serial background executor, off the
        // thread that delivered the broadcast.
        AsyncTask.execute(() -> Controller.getInstance().onInactivityDetected());
    }
}
