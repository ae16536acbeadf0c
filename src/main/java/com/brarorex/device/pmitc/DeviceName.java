/*
 * Returns the controller platform's manufacturer and model names joined by one space.
 */
package com.brarorex.device.pmitc;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;

public class DeviceName {
    public static String get() {
        Platform platform = Controller.getInstance().getPlatform();
        return platform.getManufacturerName() + " " + platform.getModelName();
    }
}
