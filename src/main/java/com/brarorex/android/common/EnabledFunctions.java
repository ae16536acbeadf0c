/*
 * Static checks that combine system configuration with the client's current state to decide
 * whether print release and integrated scanning are offered.
 */
package com.brarorex.android.common;

import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.init.SystemConfig;

public class EnabledFunctions {

    private EnabledFunctions() {
        // do not instantiate
    }

    public static boolean hasPrintRelease() {
        // Release is not offered while auto-release is on.
        return SystemConfig.getInstance().isFunctionRelease() && !ClientGlobal.getInstance().isAutoReleaseEnabled();
    }

    public static boolean hasIntegratedScanning() {
        final UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        // False when no user is logged in.
        return SystemConfig.getInstance().isIntegratedScanningEnabled() && userDetails != null && userDetails.hasScanActions;
    }

}
