/*
 * Holds a table-style scan option: its label, column titles, column widths and row limit, plus the
 * scan action and field ids used to fetch rows. Rows are not stored here; each getRows call
 * queries the server connection with the given filter. An instance can be built from a server map,
 * or saved to and restored from an Android Bundle, using one set of key constants so a round trip
 * keeps every value.
 */
package com.brarorex.device.scan;

import android.os.Bundle;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ServerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hold the details for a table option used in the device scan settings
 */
public class ScanTableOptionDetails {
    private static final String LABEL_KEY = "ScanTableOptionDetails_label";
    private static final String TITLES_KEY = "ScanTableOptionDetails_titles";
    private static final String WIDTHS_KEY = "ScanTableOptionDetails_widths";
    private static final String SCAN_ACTION_ID_KEY = "ScanTableOptionDetails_scanActionId";
    private static final String FIELD_ID_KEY = "ScanTableOptionDetails_fieldId";
    private static final String MAX_ROWS_KEY = "ScanTableOptionDetails_maxRows";

    private final String label;
    private final List<String> titles;
    private final List<Integer> widths;
    private final String scanActionId;
    private final String fieldId;
    private final int maxRows;

    public ScanTableOptionDetails(String label, List<String> titles, List<Integer> widths, String scanActionId, String fieldId, int maxRows) {
        this.label = label;
        this.titles = titles;
        this.widths = widths;
        this.scanActionId = scanActionId;
        this.fieldId = fieldId;
        this.maxRows = maxRows;
    }

    /**
     * The casts are unchecked. A missing "maxRows" entry throws NullPointerException when it is
     * unboxed to int, and a value of another type throws ClassCastException. The field id is read
     * from the "id" entry.
     */
    public ScanTableOptionDetails(String scanActionId, Map<String, Object> tableOptionsDetails) {
        this(
                (String)tableOptionsDetails.get("label"),
                (List<String>)tableOptionsDetails.get("titles"),
                (List<Integer>)tableOptionsDetails.get("widths"),
                scanActionId,
                (String)tableOptionsDetails.get("id"),
                (int)tableOptionsDetails.get("maxRows")
        );
    }

    public String getLabel() {
        return label;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<Integer> getWidths() {
        return widths;
    }

    /**
     * The scan action and field ids saved at construction pick which table the server returns rows
     * for.
     */
    public List<ScanTableOptionRow> getRows(ServerConnection connection, String filter) {
        return connection.getScanActionTableOptionRows(scanActionId, fieldId, filter);
    }

    public List<ScanTableOptionRow> getRows(String filter) {
        return getRows(Controller.getInstance().getConnection(), filter);
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Bundle.getInt yields 0 when the max-rows key is absent.
     */
    public static ScanTableOptionDetails restore(Bundle serialized) {
        return new ScanTableOptionDetails(
            serialized.getString(LABEL_KEY),
                serialized.getStringArrayList(TITLES_KEY),
                serialized.getIntegerArrayList(WIDTHS_KEY),
                serialized.getString(SCAN_ACTION_ID_KEY),
                serialized.getString(FIELD_ID_KEY),
                serialized.getInt(MAX_ROWS_KEY)
        );
    }

    /**
     * The lists are copied into ArrayLists because the Bundle list putters take ArrayList. Null
     * titles or widths would throw here.
     */
    public void save(Bundle serialized) {
        serialized.putString(LABEL_KEY, this.label);
        serialized.putStringArrayList(TITLES_KEY, new ArrayList<>(this.titles));
        serialized.putIntegerArrayList(WIDTHS_KEY, new ArrayList<>(this.widths));
        serialized.putString(SCAN_ACTION_ID_KEY, this.scanActionId);
        serialized.putString(FIELD_ID_KEY, this.fieldId);
        serialized.putInt(MAX_ROWS_KEY, this.maxRows);
    }
}
