/*
 * Holds fixed host, port and base path constants for the printer app gateway and a separate
 * compatibility-mode host; the private constructor prevents instantiation.
 */
package com.brarorex.device.pmitc;

public class PmitcConfiguration {

    private PmitcConfiguration() {
    }

    // Printer App GW
    public static final String PRINTER_APP_GW_HOSTNAME = "printerapp.example";
    public static final int PRINTER_APP_GW_PORT = 443;
    public static final String PRINTER_APP_BASE_URL = "/printer-app/";

    // Printer app connection compatibility mode.
    public static final String COMPATIBILITY_HOSTNAME = "connect.printerapp.example";
    public static final int COMPATIBILITY_PORT = 443;
}
