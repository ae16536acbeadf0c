/*
 * Lists the four clockwise rotations with the strings sent to the server, and maps a degree count
 * to one of them.
 */
package com.brarorex.device.scan.capability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ClockwiseRotation implements ScannerCapabilityServerFormat {

    NONE("NONE"),
    DEGREES_90("90"),
    DEGREES_180("180"),
    DEGREES_270("270"),
    ;

    private static final Logger logger = LoggerFactory.getLogger(ClockwiseRotation.class);

    private final String value;

    ClockwiseRotation(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Only exactly 0, 90, 180 or 270 match. Anything else, such as 360 or -90, is logged and
     * returned as NONE, so callers cannot tell it from no rotation.
     */
    public static ClockwiseRotation fromInt(int degrees) {
        switch (degrees) {
            case 0:
                return NONE;
            case 90:
                return DEGREES_90;
            case 180:
                return DEGREES_180;
            case 270:
                return DEGREES_270;
            default:
                logger.error("Unsupported rotation: {}", degrees);
                return NONE;
        }
    }
}
