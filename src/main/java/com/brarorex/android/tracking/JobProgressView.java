/*
 * Callback for showing job lock status and an out-of-credit notice.
 */
package com.brarorex.android.tracking;

public interface JobProgressView {

    void displayLockStatus(int status);
    void displayOutOfCredit();
}
