/*
 * Defines the string keys for reading scan action field maps: per-field keys, table keys, a key
 * for data source lookup field data, and the accepted field type values. ScanAction uses ID and
 * LABEL to look up a field's label by its ID.
 */
package com.brarorex.device.scan;

public class ScanActionField {

    // single field keys
    public static final String LABEL = "label";
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String SELECTION_LIST = "selectionList";
    public static final String DISPLAY_VALUE = "displayValue";
    public static final String DSLF_VIEW_ID = "dslfViewId";
    public static final String VISIBLE = "visible";
    public static final String PLACEHOLDER = "placeholder";
    public static final String VALIDATION = "validation";
    public static final String MAX_ROWS = "maxRows";
    public static final String MULTI_VALUE = "multiValue";

    // table fields keys
    public static final String WIDTHS = "widths";
    public static final String TITLES = "titles";

    // dslf data keys
    public static final String EDITABLE = "canEdit";

    // field types
    public static final String FIELD_TYPE = "type";
    /**
     * FIELD_TYPE is the key whose value is one of the five type constants that follow it.
     */
    public static final String FIELD_TYPE_DROPDOWN = "dropdown";
    public static final String FIELD_TYPE_DATASOURCE_LOOKUP_FIELD = "dslf";
    public static final String FIELD_TYPE_TABLE = "table";
    public static final String FIELD_TYPE_TEXT = "text";
    public static final String FIELD_TYPE_NUMBER = "number";

    /**
     * With no public constructor, the class is used only through its static constants.
     */
    private ScanActionField() {
    } // private no args constructor to prevent instantiation of simple data class
}
