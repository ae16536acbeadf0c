package com.brarorex.device.scan.capability;

import java.util.List;

/**
 * Every list is converted by IntegratedScanCapabilitiesBuilder. A null list throws
 * NullPointerException there, and list order is kept.
 */
public interface IntegratedScanCapabilities {
    /**
     * List all the supported duplex modes of the scanning device.
     */
    List<DuplexMode> getDuplexModes();

    /**
     * List all the supported color modes of the scanning device.
     */
    List<ColorMode> getColorModes();

    /**
     * List all the supported DPI modes of the scanning device.
     */
    List<Dpi> getDpis();

    /**
     * List all the supported file modes of the scanning device.
     */
    List<FileType> getFileTypes();

    List<PaperSize> getPaperSizes();

    List<Orientation> getOrientations();

    List<ClockwiseRotation> getSupportedRotations();
    }
