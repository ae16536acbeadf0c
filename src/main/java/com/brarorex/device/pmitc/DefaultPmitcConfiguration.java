/*
 * Holds default hosts, ports and a base path; PmitcAuth's region getters return the host and port
 * defaults when the cached value is null.
 */
package com.brarorex.device.pmitc;

public class DefaultPmitcConfiguration {
    public static final String DEFAULT_COMPATIBILITY_HOSTNAME = "connect.printerapp.example";
    public static final int DEFAULT_COMPATIBILITY_PORT = 443;

    public static final String DEFAULT_PRINTER_APP_GW_HOSTNAME = "printerapp.example";
    public static final int DEFAULT_PRINTER_APP_GW_PORT = 443;
    public static final String DEFAULT_PRINTER_APP_BASE_URL = "/printer-app/";

    private DefaultPmitcConfiguration() {}
}
