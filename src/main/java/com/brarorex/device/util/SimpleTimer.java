package com.brarorex.device.util;

import android.os.Handler;
import android.os.HandlerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a timer running its tasks on a background handler thread.
 *
 */
public class SimpleTimer {

    private static final Logger logger = LoggerFactory.getLogger(SimpleTimer.class);

    // Runnable to execute on each timer interval.
    private final Runnable runnable;
    // Interval that the timer uses.
    private final long periodMillis;

    private final Handler handler;

    private Runnable currentTask;

    /**
     * Initialise the timer, configuring with the supplied arguments.
     *
     * @param runnable Runnable to execute on each timer interval.
     * @param periodMillis Interval to use when starting the timer.
     */
    public SimpleTimer(Runnable runnable, long periodMillis) {
        // Each timer owns its own thread; shutdown quits its looper, and after that posts fail and
        // are only logged.
        HandlerThread thread = new HandlerThread("SimpleTimerHandlerThread");
        thread.start();

        handler = new Handler(thread.getLooper());

        this.periodMillis = periodMillis;
        this.runnable = runnable;
    }

    public synchronized void start() {
        // The first run happens after one full period, not immediately.
        scheduleTask(createRepeatingTask(), periodMillis);
    }

    public synchronized void startOnceOff() {
        scheduleTask(runnable, periodMillis);
    }

    public synchronized void stop() {
        cancelCurrentTask();
    }

    public synchronized void shutdown() {
        // Pending tasks are discarded and the thread ends; the timer cannot be started again after
        // this.
        handler.getLooper().quit();
    }

    private synchronized void scheduleTask(Runnable task, long delayMillis) {
        // At most one task is scheduled at a time; a new start replaces any pending one.
        cancelCurrentTask();
        currentTask = task;
        addTaskToQueue(currentTask, delayMillis);
    }

    private synchronized void cancelCurrentTask() {
        if (currentTask != null) {
            handler.removeCallbacks(currentTask);
            currentTask = null;
        }
    }

    private Runnable createRepeatingTask() {
        return new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Re-posts only after the runnable returns, so the period runs from the end of one
                // run to the start of the next. If the runnable throws, the chain is not
                // re-posted.
                addTaskToQueue(this, periodMillis);
            }
        };
    }

    private void addTaskToQueue(Runnable task, long delayMillis) {
        boolean isAdded = handler.postDelayed(task, delayMillis);
        if (!isAdded) {
            logger.error("Unable to add task to queue: {}", task.getClass().getSimpleName());
        }
    }

}
