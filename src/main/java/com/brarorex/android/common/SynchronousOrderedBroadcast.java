package com.brarorex.android.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an ordered broadcast and blocks the calling thread until the final result has been received
 * or the timeout has elapsed. The final result extras are passed to a {@link BroadcastResultProcessor}.
 */
public class SynchronousOrderedBroadcast extends BroadcastReceiver
{
// ------------------------------ FIELDS ------------------------------

    private static final Logger logger = LoggerFactory.getLogger(SynchronousOrderedBroadcast.class);
    /**
     * Dedicated worker thread. The final receiver runs on it, and send() waits for it to end.
     */
    private final HandlerThread thread;
    private final Handler handler;
    private final BroadcastResultProcessor broadcastResultProcessor;
    private final long synchronousBroadcastTimeoutMs;

// -------------------------- INNER CLASSES --------------------------

    /**
     * Used to process the result extras of the broadcast once all receivers have been called.
     */
    public interface BroadcastResultProcessor
    {
        void process(Context context, Intent intent, Bundle resultBundle);

    }

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Create a new instance of a SynchronousOrderedBroadcast
     *
     * @param synchronousBroadcastTimeoutMs - How long to wait for receivers to respond in millis
     * @param threadName                    - Name to give the worker thread
     * @param broadcastResultProcessor      - The class to be called with the result bundle once all receivers have responded
     */
    public SynchronousOrderedBroadcast(long synchronousBroadcastTimeoutMs, String threadName, BroadcastResultProcessor broadcastResultProcessor)
    {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        this.broadcastResultProcessor = broadcastResultProcessor;
        this.synchronousBroadcastTimeoutMs = synchronousBroadcastTimeoutMs;
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Send the specified intent to all registered BroadcastReceivers in a sequential fashion. Do not call this on the UI thread.
     *
     * @param intent  - the intent you wish to broadcast
     * @param context - the context used to initiate the broadcast
     */
    public final void send(Intent intent, Context context)
    {
        // send and wait for ordered broadcast to complete.
        logger.debug("::sendOrderedBroadcast {}", intent.getAction());
        // This instance is the final receiver and runs on the worker handler. The broadcast starts
        // with RESULT_OK and no data or extras.
        context.sendOrderedBroadcast(intent, null, this, handler, Activity.RESULT_OK, null, null);
        try
        {
            // Blocks the caller until onReceive quits the looper or the timeout passes. This is
            // why send() must not run on the UI thread.
            thread.join(synchronousBroadcastTimeoutMs);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller can still see it. The alive check below
            // still runs.
            Thread.currentThread().interrupt();
        }

        // A thread that is still alive means onReceive has not run yet.
        if (thread.isAlive())
        {
            logger.error("{} did not complete in the allocated time of {} ms", intent.getAction(), synchronousBroadcastTimeoutMs);
        }
    }

    /**
     * Called once per broadcast sent by SynchronousOrderedBroadcast
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        logger.debug("::onReceive {}", intent.getAction());
        // Passing true creates an empty bundle when there are no result extras, so the processor
        // never receives null.
        Bundle location = getResultExtras(true);
        broadcastResultProcessor.process(context, intent, location);
        // Quitting ends the worker thread, so each instance serves a single send.
        handler.getLooper().quit();
    }
}
