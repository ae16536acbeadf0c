/*
 * Immutable description of one table cell: a header title, a row value, an alignment, a width
 * share and a visibility flag. The search-and-select adapter reads it when it lays out header and
 * result rows.
 */
package com.brarorex.android.scan.searchandselect;

import android.widget.TextView;

public class SearchAndSelectCell {

    private final String itemTitle;
    private final String itemValue;
    private final SearchAndSelectAlignmentEnum itemAlignment;
    /**
     * Used by populateRow as the LinearLayout weight of the cell's view, so it is a share relative
     * to the other visible cells.
     */
    private final int itemWidthPercent;
    private final boolean itemIsVisible;

    public SearchAndSelectCell(
            final String theItemTitle,
            final String theItemValue,
            final SearchAndSelectAlignmentEnum theItemAlignment,
            final int theItemWidthPercent,
            final boolean theItemIsVisible) {
        itemTitle = theItemTitle;
        itemValue = theItemValue;
        itemAlignment = theItemAlignment;
        itemWidthPercent = theItemWidthPercent;
        itemIsVisible = theItemIsVisible;
    }

    public String getItemValue() {
        return itemValue;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    /**
     * LEFT maps to text start and RIGHT to text end; CENTER and a null alignment both fall through
     * to centered.
     */
    public int getAndroidTextAlignment() {
        if (SearchAndSelectAlignmentEnum.LEFT.equals(itemAlignment)) {
            return TextView.TEXT_ALIGNMENT_TEXT_START;
        } else if (SearchAndSelectAlignmentEnum.RIGHT.equals(itemAlignment)) {
            return TextView.TEXT_ALIGNMENT_TEXT_END;
        } else {
            return TextView.TEXT_ALIGNMENT_CENTER;
        }
    }

    public boolean isVisible() { return itemIsVisible; }

    public int getItemWidthPercent() {
        return itemWidthPercent;
    }
}
