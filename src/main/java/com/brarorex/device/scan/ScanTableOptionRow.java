/*
 * Pairs a table option row's display value with its column texts, as returned by
 * ScanTableOptionDetails.getRows.
 */
package com.brarorex.device.scan;

import java.util.List;

public class ScanTableOptionRow {

    private final String displayValue;
    private final List<String> columns;

    public ScanTableOptionRow(String displayValue, List<String> columns) {
        this.displayValue = displayValue;
        this.columns = columns;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public List<String> getColumns() {
        return columns;
    }
}
