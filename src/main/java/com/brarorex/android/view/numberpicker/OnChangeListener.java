/*
 * Callback receiving the picker's integer value once a change is committed.
 */
package com.brarorex.android.view.numberpicker;

public interface OnChangeListener {
    void onChange(int newValue);
}
