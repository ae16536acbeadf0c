/*
 * Pairs one result row's cells with an index supplied by its creator; the adapter passes the whole
 * row to onResultSelected.
 */
package com.brarorex.android.scan.searchandselect;

import java.util.List;

public class SearchAndSelectRow {
    private final List<SearchAndSelectCell> cells;
    private final int rowIndex;

    public SearchAndSelectRow(final List<SearchAndSelectCell> pCells, final int rowIndex) {
        cells = pCells;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<SearchAndSelectCell> getCells() {
        return cells;
    }
}
