/*
 * Converts a ScannerCapabilities object into a Hashtable of string keys, each mapped to a Vector
 * of strings. get first asks whether a scanner is available. If one is, it adds a one-element
 * "scan" entry and one entry for each capability list, filling each Vector from getValue of every
 * element in list order. If no scanner is available, the table comes back with no keys at all.
 */
package com.brarorex.device.scan.capability;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Converts {@link ScannerCapabilities} to a Hashtable in the format that's required by the server.
 *
 */
public class ScannerCapabilitiesServerFormat {
    public static Hashtable<String, Object> get(ScannerCapabilities scannerCapabilities) {
        Hashtable<String, Object> capabilities = new Hashtable<String, Object>();

        if (scannerCapabilities.isScannerAvailable()) {
            addIntegratedScanningSupport(capabilities);

            // Order follows the list returned by the capabilities object. An empty list still
            // produces its key, mapped to an empty Vector.
            capabilities.put("scan-duplex", convertToServerFormat(scannerCapabilities.getDuplexModes()));
            capabilities.put("scan-color-mode", convertToServerFormat(scannerCapabilities.getColorModes()));
            capabilities.put("scan-dpi", convertToServerFormat(scannerCapabilities.getDpis()));
            capabilities.put("scan-file-type", convertToServerFormat(scannerCapabilities.getFileTypes()));
            capabilities.put("scan-paper-size", convertToServerFormat(scannerCapabilities.getPaperSizes()));
            capabilities.put("scan-orientation", convertToServerFormat(scannerCapabilities.getOrientations()));
            capabilities.put("scan-clockwise-rotation",
                    convertToServerFormat(scannerCapabilities.getSupportedRotations()));
        }

        return capabilities;
    }

    private static void addIntegratedScanningSupport(Hashtable<String, Object> capabilities) {
        Vector<String> support = new Vector<String>();
        // The flag is a Vector holding the string "TRUE", so it has the same list-of-strings shape
        // as the other entries.
        support.add("TRUE");

        capabilities.put("scan", support);
    }

    private static Vector convertToServerFormat(List<? extends ScannerCapabilityServerFormat> supportedCapabilities) {
        Vector<String> capabilities = new Vector<String>();
        for (ScannerCapabilityServerFormat capability : supportedCapabilities) {
            capabilities.add(capability.getValue());
        }

        return capabilities;
    }

}
