/*
 * Read-only cost and savings figures that Gson fills from the server's job-cost reply; toString
 * renders both through ToStringBuilder.
 */
package com.brarorex.device.release;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CostChange {

    private double cost;
    private double savings;

    /**
     * With no setters, the fields get their values only when Gson assigns them after this
     * constructor runs.
     */
    public CostChange() {
    }

    public double getCost() {
        return cost;
    }

    public double getSavings() {
        return savings;
    }

    @Override
    public String toString() {
        ToStringBuilder t = new ToStringBuilder(this)
                .append("cost", cost)
                .append("savings", savings);
        return t.toString();
    }
}
