/*
 * Presents the rows of a ScanTableOptionDetails as a searchable list and reports which row was
 * chosen. fetchResultsInternal asks the details for rows that match the current search text and
 * turns each one into a row of cells: the first cell carries the display value, and the rest carry
 * the columns with titles and widths taken from the details. On selection, the first cell's value
 * and the remaining cells go to the SelectionHandler. Both a selection and a failed fetch send the
 * scan fragment back to its starting point.
 */
package com.brarorex.android.scan.tableOpitonSelect;

import com.brarorex.android.scan.ScanFragment;
import com.brarorex.android.scan.searchandselect.SearchAndSelectAlignmentEnum;
import com.brarorex.android.scan.searchandselect.SearchAndSelectCell;
import com.brarorex.android.scan.searchandselect.SearchAndSelectFragment;
import com.brarorex.android.scan.searchandselect.SearchAndSelectRow;
import com.brarorex.device.scan.ScanTableOptionDetails;
import com.brarorex.device.scan.ScanTableOptionRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TableOptionSelectFragment extends SearchAndSelectFragment {

    private final ScanFragment scanFragment;
    private final SelectionHandler selectionHandler;
    private final ScanTableOptionDetails scanTableOptionDetails;

    /**
     * Used when Android re-creates the fragment; all three fields are then null, so every override
     * that uses them would throw.
     */
    public TableOptionSelectFragment() {

        this(null, null, null);
    }

    public TableOptionSelectFragment(ScanFragment scanFragment, SelectionHandler selectionHandler, ScanTableOptionDetails scanTableOptionDetails) {

        this.scanFragment = scanFragment;
        this.selectionHandler = selectionHandler;
        this.scanTableOptionDetails = scanTableOptionDetails;
    }

    @Override
    public void notifyFetchResultsFailed() {

        super.notifyFetchResultsFailed();
        scanFragment.goBackToStartingPoint(false);
    }

    @Override
    public void onResultSelected(SearchAndSelectRow result) {

        hideKeyboard();

        // Index 0 is always the cell built from the row's display value by
        // generateSearchAndSelectRowCells, so it supplies the selected value.
        String value = result.getCells().get(0).getItemValue();
        // A subList view of the column cells only, in column order; a row with no columns gives an
        // empty list.
        List<SearchAndSelectCell> cells = result.getCells().subList(1, result.getCells().size());
        selectionHandler.handleSelection(value, cells);
        scanFragment.goBackToStartingPoint(false);
    }

    @Override
    protected int getResultLimit() {

        return scanTableOptionDetails.getMaxRows();
    }

    @Override
    protected List<SearchAndSelectRow> fetchResultsInternal() {

        List<SearchAndSelectRow> searchAndSelectRows = new ArrayList<>();

        // A null or blank search text is sent as the empty string.
        List<ScanTableOptionRow> results = scanTableOptionDetails.getRows(StringUtils.defaultIfBlank(getSearchText(), ""));

        for (int i = 0; i < results.size(); i++) {

            List<SearchAndSelectCell> cells = generateSearchAndSelectRowCells(results.get(i));
            // The second argument is the row's position in this result list.
            searchAndSelectRows.add(new SearchAndSelectRow(cells, i));
        }

        return searchAndSelectRows;
    }

    private List<SearchAndSelectCell> generateSearchAndSelectRowCells(ScanTableOptionRow scanTableOptionRow)    {

        List<String> titles = scanTableOptionDetails.getTitles();
        List<Integer> widths = scanTableOptionDetails.getWidths();
        List<SearchAndSelectCell> cells = new ArrayList<>();

        // The display-value cell gets width 0 and is hidden in the results, but it is what
        // onResultSelected reads back.
        cells.add(new SearchAndSelectCell("Display Value", scanTableOptionRow.getDisplayValue(), SearchAndSelectAlignmentEnum.LEFT, 0, false));

        for (int i = 0; i < scanTableOptionRow.getColumns().size(); i++) {

            // Columns past the end of titles get an empty title.
            String title = i < titles.size() ? titles.get(i) : "";
            // Only columns that have a width entry are shown; for example, with 2 widths and 4
            // columns, columns 2 and 3 are hidden with width 0.
            boolean showOnResults = i < widths.size();
            Integer width = 0;
            if (showOnResults)  {

                width = widths.get(i);

                if (width <= 0) {

                    // A width of zero or less becomes an even share by integer division: widths
                    // [30, 0, 50] turn the 0 into 100 / 3 = 33.
                    width = 100 / widths.size();
                }
            }

            cells.add(new SearchAndSelectCell(title, scanTableOptionRow.getColumns().get(i), SearchAndSelectAlignmentEnum.LEFT, width, showOnResults));
        }

        return cells;
    }

    @Override
    public String getTitle() {

        return scanTableOptionDetails.getLabel();
    }

    /**
     * Serializable so the container fragment can store the handler in its saved-instance Bundle.
     */
    public interface SelectionHandler extends Serializable {

        void handleSelection(String selectedValue, List<SearchAndSelectCell> cells);
    }
}
