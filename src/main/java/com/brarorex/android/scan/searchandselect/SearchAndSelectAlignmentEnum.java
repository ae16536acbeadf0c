/*
 * Column text alignments that SearchAndSelectCell maps to Android alignment constants.
 */
package com.brarorex.android.scan.searchandselect;

public enum SearchAndSelectAlignmentEnum {
    LEFT,
    RIGHT,
    CENTER
}
