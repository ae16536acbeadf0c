/*
 * Compares costs within a 0.0001 tolerance, so 1.00005 against 1.0 is neither greater nor less.
 */
package com.brarorex.device.util;

public final class CostComparator {
    public static final double TOLERANCE = 0.0001;

    private CostComparator() {

    }

    public static boolean isGreaterThan(double thisCost, double thatCost) {
        return thisCost - TOLERANCE > thatCost;
    }

    public static boolean isLessThan(double thisCost, double thatCost) {
        return thisCost + TOLERANCE < thatCost;
    }
}
