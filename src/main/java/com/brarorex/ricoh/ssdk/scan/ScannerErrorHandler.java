/*
 * Tracks whether the scanner is in error from each attribute set given to handle, and reacts to
 * transitions. On entering error it tells the event handler the scanner is inoperable and queues a
 * callback that reports it operable again. While the scanner stays in error, each update goes to
 * the displayer. On leaving error the dialog is hidden, and every queued callback runs once and is
 * dropped. Other code can queue its own callbacks, and clearState discards them together with the
 * handler and the error flag.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.scan.ScanEventHandler;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerState;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerStateReasons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScannerErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(ScannerErrorHandler.class);

    private final ScannerErrorDisplayer errorDisplayer;

    /**
     * Volatile so that isInError, called from other threads, sees the value last written by
     * handle.
     */
    private volatile boolean inError;
    /**
     * Guarded by synchronizing on the list itself.
     */
    private final List<Runnable> onErrorClearedCallbacks = new ArrayList<>();
    private ScanEventHandler eventHandler;

    ScannerErrorHandler(ScannerErrorDisplayer errorDisplayer) {
        this.errorDisplayer = errorDisplayer;
    }

    void setEventHandler(ScanEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    void displayErrorIfRequired() {
        if (inError) {
            errorDisplayer.displayCurrentError();
        }
    }

    boolean isInError() {
        return inError;
    }

    void handle(ScanServiceAttributeSet scanServiceAttributeSet) {

        // Captured before it is overwritten, so the move into or out of error can be detected.
        boolean wasError = inError;

        inError = ScannerStatus.isInError(scanServiceAttributeSet);
        logger.debug("Scanner in error = {}", inError);

        if (inError) {
            // Notifies only on the transition into error. Repeated error updates therefore send no
            // second inoperable event and queue no duplicate operable callback.
            if (!wasError) {
                notifyScannerIsInoperable();
            }
            displayError(scanServiceAttributeSet);
        } else {
            // Called on every non-error update. It also clears the remembered error, even when no
            // dialog is showing.
            errorDisplayer.hide();
            if (wasError) {
                runOnErrorClearedCallbacks();
            }
        }
    }

    private void runOnErrorClearedCallbacks() {
        logger.debug("Invoking on error cleared callbacks");

        List<Runnable> previouslyDelayedRunnables;
        synchronized (onErrorClearedCallbacks) {
            // The list is copied and cleared under the lock, and the copy runs outside it. A
            // callback that queues another callback during its run therefore neither disturbs the
            // iteration nor runs now; it waits for the next time the error clears.
            previouslyDelayedRunnables = new ArrayList<>(onErrorClearedCallbacks);
            onErrorClearedCallbacks.clear();
        }

        for (Runnable runnable: previouslyDelayedRunnables) {
            runnable.run();
        }
    }

    void addOnErrorClearedCallback(Runnable runnable) {
        synchronized (onErrorClearedCallbacks) {
            onErrorClearedCallbacks.add(runnable);
        }
    }

    void clearState() {
        inError = false;
        synchronized (onErrorClearedCallbacks) {
            onErrorClearedCallbacks.clear();
        }
        eventHandler = null;
        errorDisplayer.hide();
    }

    private void notifyScannerIsInoperable() {
        // A local copy, so the operable event goes to the same handler that was told the scanner
        // was inoperable, even if the field changes later.
        final ScanEventHandler eventHandler = this.eventHandler;
        if (eventHandler != null) {
            logger.debug("Scanner is inoperable");
            eventHandler.scannerInoperable();
            addOnErrorClearedCallback(() -> {
                logger.debug("Scanner is now operable");
                eventHandler.scannerOperable();
            });
        }
    }

    private void displayError(ScanServiceAttributeSet scanServiceAttributeSet) {
        ScannerState scannerState = (ScannerState) scanServiceAttributeSet.get(ScannerState.class);
        ScannerStateReasons scannerStateReasons = (ScannerStateReasons) scanServiceAttributeSet.get(ScannerStateReasons.class);
        errorDisplayer.display(scannerState, scannerStateReasons);
    }
}
