/*
 * Runs a search-and-select list over a data source lookup view. Each fetch sends the current
 * search text for the configured view id to the connection, keeps the parsed DSLFResults in a
 * field and turns each result row into a list row that carries its index. When the user picks a
 * row, that index is looked up in the same stored results to fill every scan action field whose
 * "dslfViewId" matches. The scan fragment is then sent back to its starting point, and a failed
 * fetch also returns there.
 */
package com.brarorex.android.scan.datasourcelookup;

import com.brarorex.android.scan.ScanFragment;
import com.brarorex.android.scan.searchandselect.SearchAndSelectCell;
import com.brarorex.android.scan.searchandselect.SearchAndSelectFragment;
import com.brarorex.android.scan.searchandselect.SearchAndSelectRow;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A fragment that guides the user through a DSLF selection
 */
public class DSLFFragment extends SearchAndSelectFragment {

    /**
     * At most 20 rows are requested per fetch, passed to the connection through getResultLimit.
     */
    private static final int RESULT_LIMIT = 20;

    private String dslfViewId;
    private String fieldLabel;
    private ScanFragment scanFragment;
    /**
     * Starts empty so that lookups work before the first fetch; replaced by each fetch that finds
     * a logged-in user.
     */
    private DSLFResults results = DSLFResults.empty();

    public DSLFFragment() {}

    public DSLFFragment(final String dslfViewId, final String fieldLabel, final ScanFragment scanFragment) {
        this.dslfViewId = dslfViewId;
        this.fieldLabel = fieldLabel;
        this.scanFragment = scanFragment;
    }

    /**
     * After the base class handles the failure, the user is taken back to the scan starting point
     * instead of staying on an empty list.
     */
    @Override
    public void notifyFetchResultsFailed() {
        super.notifyFetchResultsFailed();
        scanFragment.goBackToStartingPoint(false);
    }

    @Override
    public void onResultSelected(SearchAndSelectRow searchAndSelectRow) {
        hideKeyboard();
        // Ids are matched ignoring case, and every field carrying this view id gets the same
        // display text and backend JSON; fields without a "dslfViewId" key are left as they are.
        List<Map<String, Object>> fields = scanFragment.getScanAction().fields;
        for (Map<String, Object> field : fields) {
            if (field.containsKey("dslfViewId")) {
                String dslfViewId = (String) field.get("dslfViewId");
                if (this.dslfViewId.equalsIgnoreCase(dslfViewId)) {
                    // The row index is a position in results because fetchResultsInternal numbers
                    // rows 0 to n-1 from the same results object it stored.
                    String displayValue = results.getDisplayValue(searchAndSelectRow.getRowIndex());
                    String valueForBackend = results.getValueForBackend(searchAndSelectRow.getRowIndex());
                    field.put("displayValue", displayValue);
                    field.put("value", valueForBackend);
                }
            }
        }
        scanFragment.goBackToStartingPoint(false);
    }

    @Override
    protected List<SearchAndSelectRow> fetchResultsInternal() {
        final UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        if (userDetails == null) {
            // With no logged-in user no request is made, and results keeps whatever the previous
            // fetch stored.
            return new ArrayList<>();
        }
        final String username = userDetails.username;
        // A missing default shared account and an empty account id both become "".
        final String sharedAccountId =
            userDetails.defaultSharedAccount != null && StringUtils.isNotEmpty(
                userDetails.defaultSharedAccount.sharedAccountId) ? userDetails.defaultSharedAccount.sharedAccountId :
            "";

        this.results = DSLFResults.fromMap(Controller.getInstance()
                                               .getConnection()
                                               .getDSLFView(username,
                                                            sharedAccountId,
                                                            dslfViewId,
                                                            getSearchText(),
                                                            0,
                                                            0,
                                                            getResultLimit()));
        final List<SearchAndSelectRow> rows = new ArrayList<>();
        // Every cell, visible or not, is passed on with its visibility flag, so hiding is left to
        // the list view.
        for (int i = 0; i < results.size(); i++) {
            final List<DSLFResults.DSLFCell> row = results.getRow(i);
            final List<SearchAndSelectCell> cells = new ArrayList<>();
            for (int j = 0; j < row.size(); j++) {
                final DSLFResults.DSLFCell cell = row.get(j);
                cells.add(new SearchAndSelectCell(cell.getItemTitle(),
                                                  cell.getItemValue(),
                                                  cell.getAlignment(),
                                                  cell.getItemWidthPercent(),
                                                  cell.isVisible()));
            }
            // Index i ties the displayed row back to results.getRow(i) when the row is selected.
            rows.add(new SearchAndSelectRow(cells, i));
        }
        return rows;
    }

    @Override
    public String getTitle() {
        return fieldLabel;
    }

    @Override
    protected int getResultLimit() {
        return RESULT_LIMIT;
    }
}
