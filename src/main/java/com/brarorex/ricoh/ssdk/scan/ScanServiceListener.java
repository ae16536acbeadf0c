/*
 * Forwards scan service attribute changes to a ScannerErrorHandler, but only while event handling
 * is enabled. Events that arrive while it is disabled are parked, keeping only the latest, and are
 * replayed when enableEventHandling supplies the event handler. attributeUpdate and
 * enableEventHandling share the object lock, so a replay cannot interleave with a live update.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.scan.ScanEventHandler;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.velralio.ssdk.function.scan.event.ScanServiceAttributeEvent;
import jp.co.velralio.ssdk.function.scan.event.ScanServiceAttributeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanServiceListener implements ScanServiceAttributeListener {

    private static final Logger logger = LoggerFactory.getLogger(ScanServiceListener.class);

    private final ScannerErrorHandler scannerErrorHandler;

    /**
     * Holds at most one parked event; each new event received while handling is disabled
     * overwrites the previous one.
     */
    private final AtomicReference<ScanServiceAttributeEvent> eventToProcess = new AtomicReference<>();

    /**
     * Volatile because disableEventHandling writes it without taking the lock.
     */
    private volatile boolean eventHandlingEnabled;

    ScanServiceListener(ScannerErrorHandler scannerErrorHandler) {
        this.scannerErrorHandler = scannerErrorHandler;
    }

    @Override
    public synchronized void attributeUpdate(ScanServiceAttributeEvent event) {
        if (eventHandlingEnabled) {
            logger.debug("Handling scan service change event: {}", event.getAttributes().getCollection());
            scannerErrorHandler.handle(event.getAttributes());
        } else {
            logger.debug("Received scan service change event. "
                    + "Handling of events is currently disabled. Event: {}", event.getAttributes().getCollection());
            eventToProcess.set(event);
        }
    }

    synchronized void enableEventHandling(ScanEventHandler eventHandler) {
        logger.debug("Enabling event handling");
        eventHandlingEnabled = true;
        // The handler is set before the parked event is replayed so that the replay reaches it.
        scannerErrorHandler.setEventHandler(eventHandler);

        // getAndSet empties the slot, so the same event is not replayed twice.
        ScanServiceAttributeEvent event = eventToProcess.getAndSet(null);
        if (event != null) {
            logger.debug("Handling event that was received before event handling was enabled. Event: {}",
                    event.getAttributes().getCollection());
            scannerErrorHandler.handle(event.getAttributes());
        }
    }

    void disableEventHandling() {
        logger.debug("Disabling event handling");
        eventHandlingEnabled = false;
        // Parked events are kept until removePendingEvents clears them.
        scannerErrorHandler.clearState();
    }

    void removePendingEvents() {
        logger.debug("Removing pending events");
        eventToProcess.set(null);
    }
}
