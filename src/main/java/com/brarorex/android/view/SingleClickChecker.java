/*
 * Debounces clicks: check() accepts a click only when at least one second of elapsed realtime has
 * passed since the last accepted click, whose time it keeps per instance.
 */
package com.brarorex.android.view;

import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleClickChecker {

    private static final Logger logger = LoggerFactory.getLogger(SingleClickChecker.class);

    private static final int REQUEST_INTERVAL = 1000;
    private long lastClickTime = 0;

    //Check for click request less than [REQUEST_INTERVAL]ms from last click
    public boolean check() {
        // A rejected click leaves lastClickTime unchanged, so the window counts from the last
        // accepted click; with clicks at 0, 600 and 1100 ms, the first and third pass.
        if (SystemClock.elapsedRealtime() - lastClickTime < REQUEST_INTERVAL) {
            logger.debug("Ignoring multi-click");
            return false;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
