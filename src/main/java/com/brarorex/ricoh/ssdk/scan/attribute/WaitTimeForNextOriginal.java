/*
 * Scan request attribute holding a wait time in seconds for the next original; the private
 * constructor leaves disabledTimeout, which stores -1, as the only way to create one, and getValue
 * and toString expose that number.
 */
package com.brarorex.ricoh.ssdk.scan.attribute;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public final class WaitTimeForNextOriginal implements ScanRequestAttribute {
    private static final int DISABLE_TIMEOUT = -1;
    private final int seconds;

    public static WaitTimeForNextOriginal disabledTimeout() {
        return new WaitTimeForNextOriginal(DISABLE_TIMEOUT);
    }

    private WaitTimeForNextOriginal(final int seconds) {
        this.seconds = seconds;
    }

    @Override
    public String toString() {
        return Integer.toString(seconds);
    }

    @Override
    public Class<?> getCategory() {
        return WaitTimeForNextOriginal.class;
    }

    @Override
    public Object getValue() {
        return seconds;
    }

    @Override
    public String getName() {
        return "waitTimeForNextOriginal";
    }
}
