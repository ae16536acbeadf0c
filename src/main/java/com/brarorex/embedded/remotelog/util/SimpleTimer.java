package com.brarorex.embedded.remotelog.util;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread-safe (hopefully!) thread-based timer that wraps {@link java.util.Timer}.
 * Time periods and delays are for fixed-delay execution.
 */
public class SimpleTimer {
    private static final Logger logger = LoggerFactory.getLogger(SimpleTimer.class);

    /**
     * The timer runs on a daemon thread, so a pending task does not keep the JVM alive.
     */
    private final Timer _timer = new Timer(true); // Use daemon
    private final Runnable _runnable;
    private TimerTask _currentTask;
    private long _periodMillis;

    public SimpleTimer(Runnable task, long periodMillis) {
        _periodMillis = periodMillis;
        _runnable = task;
    }

    /** ASSUMPTION: shutdown() has not been called. */
    public synchronized void start() {
        scheduleTask(_periodMillis);
    }

    /** ASSUMPTION: shutdown() has not been called. */
    public synchronized void resetWithInitialDelay(long resetDelayMillis) {
        scheduleTask(resetDelayMillis);
    }

    private synchronized void scheduleTask(long initialDelayMillis) {
        // Cancelling first keeps at most one task scheduled per SimpleTimer, however often start
        // or reset is called.
        cancelCurrentTask();

        try {
            _currentTask = createNewTimerTask();
            // The delay must be zero or more and the period above zero.
            _timer.schedule(_currentTask, initialDelayMillis, _periodMillis);
        } catch (IllegalStateException ex) {
            _currentTask = null;
            logger.error("Unable to schedule timer execution with initial delay: " + initialDelayMillis, ex);
        }
    }

    public synchronized void stop() {
        cancelCurrentTask();
    }

    public synchronized void shutdown() {
        _timer.cancel();
    }

    private synchronized void cancelCurrentTask() {
        if (_currentTask != null) {
            _currentTask.cancel();
            _currentTask = null;
        }
    }

    /**
     * A new TimerTask is built each time, because a cancelled or already scheduled TimerTask
     * cannot be scheduled again.
     */
    private TimerTask createNewTimerTask() {
        return new TimerTask() {
            public void run() {
                _runnable.run();
            }
        };
    }

    public synchronized final long getPeriodMillis() {
        return _periodMillis;
    }

    /**
     * The new period only applies to tasks scheduled afterwards; an already scheduled task keeps its period.
     * If required, the timer will have to be started or reset.
     *
     * @param value the time period in milliseconds.
     * @see #resetWithInitialDelay(long)
     */
    public synchronized final void setPeriodMillis(long value) {
        _periodMillis = value;
    }
}
