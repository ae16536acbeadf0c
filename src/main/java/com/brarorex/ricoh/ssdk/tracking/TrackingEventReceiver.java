/*
 * Receives tracking broadcasts that carry a DetectionEvent and forwards qualifying events to the
 * EventTracker singleton. An event is dropped when the extras or the event are missing, when its
 * count is zero or less, when its user is the network print or fax job user, or while the device
 * is locked.
 */
package com.brarorex.ricoh.ssdk.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.auth.permissions.NetworkJobUserMatcher;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingEventReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(TrackingEventReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("::onReceive {}", intent.getAction());

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            logger.warn("Extras missing from broadcast");
            return;
        }

        // A missing key yields null, and that case is logged below instead of being processed.
        DetectionEvent detectionEvent = (DetectionEvent) bundle.getSerializable("DETECTION_EVENT");
        if (detectionEvent == null) {
            logger.warn("Detection event missing from broadcast");

        } else if (detectionEvent.getCount() > 0) {

            if (NetworkJobUserMatcher.isNetworkPrintJobUser(detectionEvent.getUserId())) {
                logger.debug("Ignoring event from network print job user");

            } else if (NetworkJobUserMatcher.isNetworkFaxJobUser(detectionEvent.getUserId())) {
                logger.debug("Ignoring event from network fax job user");

            } else if (isDeviceLocked()) {
                // The TrackingEvent is built for the log message only when debug output is
                // enabled.
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignoring event when device is locked - {}", new TrackingEvent(detectionEvent));
                }

            } else {
                TrackingEvent trackingEvent = new TrackingEvent(detectionEvent);
                logger.debug("Processing event - {}", trackingEvent);
                EventTracker.getInstance().process(trackingEvent);
            }
        }
    }

    private boolean isDeviceLocked() {
        return Controller.getInstance().getPlatform().isDeviceLocked();
    }
}
