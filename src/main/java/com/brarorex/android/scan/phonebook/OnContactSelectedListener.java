package com.brarorex.android.scan.phonebook;

import com.brarorex.device.scan.ScanFaxContact;

/**
 * Allows notifying listeners when a possible selection may have been made.
 */
interface OnContactSelectedListener {

    /**
     * Call this when an item is selected.
     *
     * @param contact the contact that was selected.
     */
    void onContactSelected(ScanFaxContact contact);
}
