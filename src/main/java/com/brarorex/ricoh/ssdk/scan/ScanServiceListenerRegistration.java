/*
 * Attaches a ScanServiceListener to the scan service and enables its event handling only once the
 * service reports a connected state. register first checks the state returned when the listener is
 * added, then polls the service's own connection state for up to five tries. Until
 * enableEventHandling runs, events are parked inside the listener. unregister detaches the
 * listener and drops any parked event.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanEventHandler;

import jp.co.velralio.ssdk.function.common.impl.AsyncConnectState;
import jp.co.velralio.ssdk.function.scan.ScanService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanServiceListenerRegistration {

    private static final Logger logger = LoggerFactory.getLogger(ScanServiceListenerRegistration.class);

    /**
     * Five polls (retries 0 to 4) with 500 ms sleeps bound the wait at about 2.5 seconds.
     */
    private static final int CHECK_SCAN_SERVICE_CONNECTION_WAIT_MS = 500;
    private static final int MAX_CONNECTION_CHECK_RETRIES = 4;

    private ScanServiceListenerRegistration() {
    }

    static boolean register(ScanServiceListener listener, ScanEventHandler eventHandler) {
        ScanService scanService = ScanService.getService();
        // isConnected checks the returned state for null, so a null result counts as not
        // connected.
        AsyncConnectState connectionStatus = scanService.addScanServiceAttributeListener(listener);

        if (isConnected(connectionStatus)) {
            logger.debug("Scan service listener registered - {}", connectionStatus.getErrorCode());

            AsyncConnectState scanServiceConnection = getScanServiceConnectionState(scanService);

            // Adding the listener can succeed while the service connection is not up; in that case
            // false is returned without enabling event handling.
            if (!isConnected(scanServiceConnection)) {
                logDisconnectedState(scanServiceConnection, "getAsyncConnectState");
                return false;
            }

            logger.debug("Scan service connection state - {} : {}",
                    scanServiceConnection.getState(), scanServiceConnection.getErrorCode());

            // This runs last, so any event received during the checks is replayed only after the
            // connection is confirmed.
            listener.enableEventHandling(eventHandler);

            return true;
        }

        logDisconnectedState(connectionStatus, "addScanServiceAttributeListener");

        return false;
    }

    static void unregister(ScanServiceListener listener) {
        try {
            boolean success = ScanService.getService().removeScanServiceAttributeListener(listener);
            if (success) {
                logger.debug("Unregistered scan service listener");
            }
            // This runs even when removal returns false, so no stale event survives to a later
            // enable; an exception from the removal skips it.
            listener.removePendingEvents();
        } catch (Exception e) {
            logger.error("Unable to unregister scan service listener", e);
        }
    }

    private static AsyncConnectState getScanServiceConnectionState(ScanService scanService) {
        AsyncConnectState serviceConnection = null;
        int currentRetry = 0;

        while (currentRetry <= MAX_CONNECTION_CHECK_RETRIES) {
            serviceConnection = scanService.getAsyncConnectState();

            if (serviceConnection == null) {
                logger.debug("Waiting for scan service connection state to be set...");
            } else if (isConnected(serviceConnection)
                    || AsyncConnectState.ERROR_CODE.INVALID.equals(serviceConnection.getErrorCode())) {
                // Only retry on an unsuccessful 'connected' state
                break;
            } else {
                logger.debug("Retrying for unsuccessful connection: {} - {}",
                        serviceConnection.getState(), serviceConnection.getErrorCode());
            }

            // Each pass that does not break sleeps 500 ms, including the last one, so a check that
            // keeps failing takes about 2.5 seconds.
            currentRetry += 1;

            Controller.sleep(CHECK_SCAN_SERVICE_CONNECTION_WAIT_MS);
        }

        // The result may be null or not connected after all the retries; the caller checks it with
        // isConnected.
        return serviceConnection;
    }

    private static boolean isConnected(AsyncConnectState connectionState) {
        // A null state counts as not connected.
        return (connectionState != null && AsyncConnectState.STATE.CONNECTED.equals(connectionState.getState()));
    }

    private static void logDisconnectedState(AsyncConnectState connectionState, String context) {
        if (connectionState != null) {
            logger.error("{} - connection state = {} : {}",
                    context, connectionState.getState(), connectionState.getErrorCode());
        } else {
            logger.error("{} - connection is null", context);
        }
    }
}
