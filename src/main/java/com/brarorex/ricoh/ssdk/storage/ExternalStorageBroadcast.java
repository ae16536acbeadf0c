/*
 * Asks the platform's system service whether the hard disk is available and turns the answer into
 * a boolean for the caller. isExternalStorageAvailable registers a receiver for the reply, sends
 * the request broadcast, and lets RetryHelper resend it while waiting for a positive result. The
 * receiver writes the shared flags hddResponded and hddAvailable, which the waiting thread reads.
 * On a positive reply the receiver also makes sure the home directory exists. The receiver is
 * unregistered on every exit path.
 */
package com.brarorex.ricoh.ssdk.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarorex.android.common.SynchronousOrderedBroadcast;
import com.brarorex.device.InitialisationException;
import com.brarorex.ricoh.ssdk.R;
import com.brarorex.ricoh.ssdk.util.RetryHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExternalStorageBroadcast {
    /**
     * Timeout in milliseconds (4000) given to each request broadcast.
     */
    private static final int SYNCHRONOUS_BROADCAST_TIMEOUT_MS = 2000 * 2;
    private static final Logger logger = LoggerFactory.getLogger(ExternalStorageBroadcast.class);

    /**
     * Set once any availability reply has arrived, positive or negative; without it the caller
     * could not tell a missing reply from a negative one.
     */
    private final AtomicBoolean hddResponded = new AtomicBoolean(false);
    /**
     * True only when the disk was reported available and the home directory exists or could be
     * created.
     */
    private final AtomicBoolean hddAvailable = new AtomicBoolean(false);
    private final String homeDirectory;
    private final Context context;

    ExternalStorageBroadcast(final Context context, final String homeDirectory) {
        this.context = context;
        this.homeDirectory = homeDirectory;
    }

    public boolean isExternalStorageAvailable() throws InitialisationException {
        // Registered before the first send so that an early reply is not missed.
        final BroadcastReceiver receiver = registerExternalStorageBroadcastReceiver();

        try {
            sendExternalStorageBroadcast();
            // The resend callback lets RetryHelper repeat the request while waiting; a negative
            // reply leaves hddAvailable false, so the wait runs until RetryHelper stops, and the
            // method then returns false.
            RetryHelper.waitUntilTrue(hddAvailable::get, 120, null, this::sendExternalStorageBroadcast);

            if (!hddResponded.get()) {
                throw new InitialisationException(context.getString(R.string.errorDuringInitialisation));
            } else {
                return hddAvailable.get();
            }
        } catch (InitialisationException e) {
            // Rethrown unchanged so the generic handler below does not wrap it again.
            throw e;
        } catch (Exception e) {
            logger.error("Error happened during isExternalStorageAvailable: ", e);
            throw new InitialisationException(e.getMessage());
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    private void sendExternalStorageBroadcast() {
        Intent intent = new Intent();
        intent.setAction("jp.co.velralio.isdk.sdkservice.system.Hdd.GET_CTL_HDD_AVAILABILITY");

        // The callback here only logs; the availability answer is read by the receiver registered
        // for the reply action.
        new SynchronousOrderedBroadcast(SYNCHRONOUS_BROADCAST_TIMEOUT_MS, "GetHddAvailability",
                (context, intent1, result) -> logger.debug("::onReceive {}", intent1.getAction())
        ).send(intent, context);
        logger.debug("::sendBroadcast {}", intent.getAction());
    }

    private BroadcastReceiver registerExternalStorageBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velralio.isdk.sdkservice.system.Hdd.CTL_HDD_AVAILABILITY");
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("::onReceive {}", intent.getAction());
                boolean hddAvailableResult = intent.getBooleanExtra("HDD_AVAILABLE", false);
                // Set first, before hddAvailable, so a reader that sees the result also sees the
                // reply.
                hddResponded.set(true);
                if (hddAvailableResult) {
                    boolean isExternalStorageAvailable;
                    logger.debug("CTL_HDD_AVAILABILITY: available");
                    final File homeDir = new File(homeDirectory);

                    // A disk reported available still counts as unavailable when the home
                    // directory is missing and cannot be created.
                    if (!homeDir.exists() && !homeDir.mkdirs()) {
                        // had problems making the directory
                        logger.error("CTL_HDD_AVAILABILITY: Failed to make directory {}", homeDir.getAbsolutePath());
                        isExternalStorageAvailable = false;
                    } else {
                        // created directory or it already existed
                        isExternalStorageAvailable = true;
                    }

                    hddAvailable.set(isExternalStorageAvailable);
                } else {
                    logger.debug("CTL_HDD_AVAILABILITY: external storage is not available");
                    hddAvailable.set(false);
                }

                logger.debug("CTL_HDD_AVAILABILITY: hddAvailableResult {}", hddAvailableResult);
            }
        };
        // Only broadcasts from senders holding this permission are delivered; with a null
        // scheduler, onReceive runs on the main thread.
        context.registerReceiver(receiver, filter,
                "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);

        return receiver;
    }
}
