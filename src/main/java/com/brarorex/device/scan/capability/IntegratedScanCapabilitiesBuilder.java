/*
 * Flattens a device's scan capabilities into a map keyed by server capability names, where each
 * value is a Vector of server strings. A null capabilities object gives an empty map, so not even
 * the "scan" flag is sent. Otherwise "scan" holds ["TRUE"] and each capability list is converted
 * through getValue, keeping list order.
 */
package com.brarorex.device.scan.capability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;

public class IntegratedScanCapabilitiesBuilder {
    public static Map<String, Object> build(@Nullable IntegratedScanCapabilities scanCaps) {
        Map<String, Object> map = new HashMap<>();

        if (scanCaps != null) {
            addIntegratedScanningSupport(map);

            // For example, [SIMPLEX, DUPLEX] becomes ["DISABLED", "ENABLED"].
            map.put("scan-duplex", convertToServerFormat(scanCaps.getDuplexModes()));
            map.put("scan-color-mode", convertToServerFormat(scanCaps.getColorModes()));
            map.put("scan-dpi", convertToServerFormat(scanCaps.getDpis()));
            map.put("scan-file-type", convertToServerFormat(scanCaps.getFileTypes()));
            map.put("scan-paper-size", convertToServerFormat(scanCaps.getPaperSizes()));
            map.put("scan-orientation", convertToServerFormat(scanCaps.getOrientations()));
            map.put("scan-clockwise-rotation", convertToServerFormat(scanCaps.getSupportedRotations()));
        }

        return map;
    }

    private static void addIntegratedScanningSupport(Map<String, Object> map) {
        // Marks integrated scanning as supported.
        Vector<String> trueVector = new Vector<>();
        trueVector.add("TRUE");

        map.put("scan", trueVector);
    }

    /**
     * An empty list yields an empty Vector, and a null list throws NullPointerException.
     */
    private static Vector<String> convertToServerFormat(List<? extends ScannerCapabilityServerFormat> items) {
        Vector<String> serverFormatted = new Vector<>();
        for (ScannerCapabilityServerFormat item : items) {
            serverFormatted.add(item.getValue());
        }
        return serverFormatted;
    }
}
