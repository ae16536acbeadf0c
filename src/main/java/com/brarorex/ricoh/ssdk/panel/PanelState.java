/*
 * Integer codes for the PANEL_STATE intent extra; UNKNOWN marks a missing value.
 */
package com.brarorex.ricoh.ssdk.panel;

class PanelState {
    static final int ON = 0;
    static final int DISPLAY_OFF = 1;
    static final int SLEEP = 2;
    static final int UNKNOWN = -1;

    private PanelState() { }
}
