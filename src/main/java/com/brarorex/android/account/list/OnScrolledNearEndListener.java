package com.brarorex.android.account.list;

/**
 * This interface defines the callback method that must be implemented in any class that wants to be notified
 * when the item currently being populated is near the end of the list
 */
public interface OnScrolledNearEndListener {

    /**
     * Called as the list nears its end, so the next page can be requested.
     */
    void onScrolledNearEnd();
}
