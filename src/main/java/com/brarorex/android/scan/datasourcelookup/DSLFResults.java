/*
 * Parses a data source lookup response into a grid of cells and derives two values from one chosen
 * row: the text shown to the user and the JSON sent to the backend. fromMap reads JSON strings for
 * the rows, column titles, alignments, width percents and per-column attribute objects from the
 * response map. The constructor joins them column by column, so cell j of every row takes the j-th
 * title, alignment, width and attribute map. Each DSLFCell answers its own alignment and
 * visibility, and getDisplayValue and getValueForBackend filter a row's cells by the "show" and
 * "metadata" attributes.
 */
package com.brarorex.android.scan.datasourcelookup;

import android.text.TextUtils;

import com.brarorex.android.scan.searchandselect.SearchAndSelectAlignmentEnum;
import com.brarorex.device.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONObject;

/**
 * Represents the results returned from a DSLF call.
 */
public class DSLFResults {

    /**
     * Keys of the response map read by fromMap; each value is a JSON string.
     */
    private static final String DATASOURCE_NAME_TAG = "dataSourceName";
    private static final String ROWS_TAG = "rows";
    private static final String VIEW_TITLES_TAG = "viewTitles";
    private static final String VIEW_ALIGNMENTS_TAG = "viewAlignments";
    private static final String VIEW_WIDTH_PERCENTS_TAG = "viewWidthPercents";
    private static final String VIEW_ATTRS_TAG = "viewAttributes";
    /**
     * Keys inside a column's attribute map: "show" controls visibility and "metadata" marks the
     * cells placed in the backend JSON.
     */
    private static final String VISIBLE_TAG = "show";
    private static final String METADATA_TAG = "metadata";

    private final String dataSourceName;
    private final List<List<DSLFCell>> rows;

    public DSLFResults(final String dataSourceName,
                       final List<String> viewTitles,
                       final List<String> viewAlignments,
                       final List<Integer> viewWidthPercents,
                       final List<List<String>> rows,
                       final List<Map<String, String>> viewAttributes) {
        this.dataSourceName = dataSourceName;
        // The column lists are indexed by cell position, so each must be at least as long as the
        // longest row; a row with more cells than titles, alignments, widths or attribute maps
        // throws IndexOutOfBoundsException.
        this.rows = new ArrayList<>();
        for (final List<String> row : rows) {
            final List<DSLFCell> cells = new ArrayList<>();
            for (int i = 0; i < row.size(); i++) {
                cells.add(new DSLFCell(viewTitles.get(i),
                                       row.get(i),
                                       viewAlignments.get(i),
                                       ObjectUtils.defaultIfNull(viewWidthPercents.get(i), 0),
                                       viewAttributes.get(i)));
            }
            this.rows.add(cells);
        }
    }

    /**
     * Factory method for creating a DSLF Results object from a map
     *
     * @param responseMap the map.
     * @return the object.
     */
    public static DSLFResults fromMap(final Map<String, Object> responseMap) {
        // Each entry of "rows" is itself a JSON array string and is parsed again below into one
        // row's cell values; each "viewAttributes" entry is a JSON object string and is parsed
        // into a map.
        final List<String> rowsList = JsonUtils.jsonToArray((String) responseMap.get(ROWS_TAG));
        final List<String> viewAttributesList =
            JsonUtils.jsonToArray((String) responseMap.get(VIEW_ATTRS_TAG));
        final List<List<String>> rows = new ArrayList<>();
        for (final String row : rowsList) {
            rows.add(JsonUtils.jsonToArray(row));
        }
        final List<Map<String, String>> viewAttrs = new ArrayList<>();
        for (final String viewAttr : viewAttributesList) {
            viewAttrs.add(JsonUtils.jsonToMap(viewAttr));
        }
        return new DSLFResults((String) responseMap.get(DATASOURCE_NAME_TAG),
                               JsonUtils.jsonToArray((String) responseMap.get(VIEW_TITLES_TAG)),
                               JsonUtils.jsonToArray((String) responseMap.get(VIEW_ALIGNMENTS_TAG)),
                               JsonUtils.jsonToIntArray((String) responseMap.get(VIEW_WIDTH_PERCENTS_TAG)),
                               rows,
                               viewAttrs);
    }

    /**
     * Factory method for creating an empty object.
     *
     * @return the object.
     */
    public static DSLFResults empty() {
        // All lists are empty, so size() is 0 and no column lookups take place.
        return new DSLFResults("",
                               new ArrayList<>(),
                               new ArrayList<>(),
                               new ArrayList<>(),
                               new ArrayList<>(),
                               new ArrayList<>());
    }

    /**
     * @return number of result rows
     */
    public int size() {
        return this.rows.size();
    }

    /**
     * Get a row by index.
     *
     * @param row the index.
     * @return the row.
     */
    public List<DSLFCell> getRow(final int row) {
        return this.rows.get(row);
    }

    /**
     * Get the value to display.
     *
     * @param row the row.
     * @return the value.
     */
    public String getDisplayValue(final int row) {
        // Example: cell values "Acme", "42" and "x" whose "show" attributes are true, true and
        // false give "Acme | 42"; a row with no visible cell gives "".
        final List<DSLFCell> dslfResultsRow = getRow(row);
        final List<String> foundCells = new ArrayList<>();
        for (final DSLFCell cell : dslfResultsRow) {
            if(cell.isVisible()) {
                foundCells.add(cell.getItemValue());
            }
        }
        return TextUtils.join(" | ", foundCells);
    }

    /**
     * Get the value for the backend.
     *
     * @param row the row.
     * @return the value.
     */
    public String getValueForBackend(final int row) {
        // Keyed by column title, so a later cell with the same title overwrites an earlier one,
        // and the key order of the output JSON is not fixed.
        final Map<String, String> rowValuesMap = new HashMap<>();
        final List<DSLFCell> dslfResultsRow = getRow(row);
        for (final DSLFCell cell : dslfResultsRow) {
            // Example: titles "Code" and "Name" with values "A1" and "Acme", where only "Code" has
            // metadata "true", give {"Code":"A1"}; a row with no marked cell gives {}.
            if ("true".equalsIgnoreCase(cell.getItemAttributes().get(METADATA_TAG))) {
                rowValuesMap.put(cell.getItemTitle(), cell.getItemValue());
            }
        }
        return new JSONObject(rowValuesMap).toString();

    }

    /**
     * One cell: a value from a row together with the title, alignment, width and attributes of its
     * column.
     */
    public static class DSLFCell {
        private final String itemTitle;
        private final String itemValue;
        private final String itemAlignment;
        private final Integer itemWidthPercent;
        private final Map<String, String> itemAttributes;

        private DSLFCell(final String itemTitle,
                         final String itemValue,
                         final String itemAlignment,
                         final int itemWidthPercent,
                         final Map<String, String> itemAttributes) {
            this.itemTitle = itemTitle;
            this.itemValue = itemValue;
            this.itemAlignment = itemAlignment;
            this.itemWidthPercent = itemWidthPercent;
            this.itemAttributes = itemAttributes;
        }

        public Map<String, String> getItemAttributes() {
            return itemAttributes;
        }

        public SearchAndSelectAlignmentEnum getAlignment() {
            // Compared ignoring case; null or any other text falls through to CENTER.
            if ("left".equalsIgnoreCase(itemAlignment)) {
                return SearchAndSelectAlignmentEnum.LEFT;
            } else if ("right".equalsIgnoreCase(itemAlignment)) {
                return SearchAndSelectAlignmentEnum.RIGHT;
            }
            return SearchAndSelectAlignmentEnum.CENTER;
        }

        public String getItemTitle() {
            return itemTitle;
        }

        public String getItemValue() {
            return itemValue;
        }

        public int getItemWidthPercent() {
            return itemWidthPercent;
        }

        public boolean isVisible() {
            // A null attribute map counts as visible; otherwise "show" must equal "true" ignoring
            // case, so a missing key hides the cell.
            return itemAttributes == null || "true".equalsIgnoreCase(itemAttributes.get(VISIBLE_TAG));
        }
    }
}
