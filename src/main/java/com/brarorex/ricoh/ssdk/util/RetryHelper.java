/*
 * Polls a condition up to a given number of tries, one second apart, stopping at the first true
 * result and running an optional hook on success or before each wait.
 */
package com.brarorex.ricoh.ssdk.util;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

public class RetryHelper {

    private static final int INITIALIZED_CHECK_RETRY_INTERVAL = 1000;

    private RetryHelper() {
    }

    /**
     * With maxTries of zero or less the predicate is never called. If every try fails it returns
     * normally and onSuccess never runs. An exception from the predicate or a hook propagates at
     * once. An interrupt is re-flagged and the loop goes on, so later sleeps throw immediately and
     * the remaining tries run back to back.
     */
    public static void waitUntilTrue(Callable<Boolean> predicate, int maxTries, @Nullable Runnable onSuccess, @Nullable Runnable onRetry) throws Exception {
        for (int i = 0; i < maxTries; i++) {
            try {
                if (Boolean.TRUE.equals(predicate.call())) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    return;
                }
                if (onRetry != null) {
                    onRetry.run();
                }
                Thread.sleep(INITIALIZED_CHECK_RETRY_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
