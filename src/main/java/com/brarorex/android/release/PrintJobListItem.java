package com.brarorex.android.release;

import android.text.format.DateUtils;

import com.brarorex.device.release.HeldPrintJob;

import java.io.Serializable;

/**
 * Collection of data relative to the presentation of a held print job.
 */
class PrintJobListItem extends HeldPrintJob implements Serializable {
    /**
     * UI-only selection state. It starts false for every wrapped job.
     */
    private boolean isSelected = false;

    PrintJobListItem(HeldPrintJob heldPrintJob) {
        super(heldPrintJob);
    }

    boolean isSelected() {
        return isSelected;
    }

    void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * @return Localized human readable time since this print job was printed, relative to the current time.
     */
    String getRelativePrintedTime() {
        // Relative to now at call time, to the nearest second, abbreviated. In English a job
        // printed five minutes ago reads like "5 min. ago".
        return DateUtils.getRelativeTimeSpanString(getTime().getTime(),
                System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
