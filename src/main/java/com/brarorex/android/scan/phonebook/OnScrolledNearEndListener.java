package com.brarorex.android.scan.phonebook;

/**
 * Allows notifying listeners when the scrolling position has come near the end.
 */
public interface OnScrolledNearEndListener {

    /**
     * Call this when the scrolling position has come near the end.
     */
    void onScrolledNearEnd();
}
