package com.brarorex.device.scan.capability;

import com.brarorex.device.scan.ScanAction;

import java.util.List;

/**
 * The scanner capabilities required for the device to interact with the server.
 */
public interface ScannerCapabilities {
    boolean isScannerAvailable();
    /**
     * Each list becomes one entry in the table built by ScannerCapabilitiesServerFormat.
     */
    List<DuplexMode> getDuplexModes();
    List<ColorMode> getColorModes();
    List<Dpi> getDpis();
    List<FileType> getFileTypes();
    List<PaperSize> getPaperSizes();
    List<Orientation> getOrientations();
    List<ClockwiseRotation> getSupportedRotations();
    /**
     * Gives the rotation for one scan action; the supported set is listed separately.
     */
    ClockwiseRotation getRotation(ScanAction scanAction);
}
