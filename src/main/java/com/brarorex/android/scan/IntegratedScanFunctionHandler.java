/*
 * Connects the integrated scan function to device function handling. Both a tracked transaction
 * start and the untracked path unlock the device and show a new ScanFragment with the incoming
 * bundle as its arguments.
 */
package com.brarorex.android.scan;

import android.os.Bundle;

import com.brarorex.android.common.MainActivity;
import com.brarorex.android.device.DeviceFunctionsHandler;
import com.brarorex.device.controller.DeviceFunction;
import com.brarorex.device.scan.IntegratedScanFunction;
import com.brarorex.device.tracking.TrackingController;

public class IntegratedScanFunctionHandler extends DeviceFunctionsHandler {

    private final MainActivity activity;

    public IntegratedScanFunctionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public DeviceFunction getDeviceFunction() {
        return new IntegratedScanFunction();
    }

    @Override
    public void onTransactionStarted(Bundle bundle) {
        // The tracked and untracked entry points share one path, so they behave the same apart
        // from how they are reached.
        unlockDeviceAndShowInitialScanScreen(bundle);
    }

    @Override
    protected void handleUntracked(Bundle bundle) {
        unlockDeviceAndShowInitialScanScreen(bundle);
    }

    private void unlockDeviceAndShowInitialScanScreen(Bundle bundle) {
        // The device is unlocked before the scan screen is shown.
        TrackingController.getInstance().unlockDevice();

        ScanFragment scanFragment = new ScanFragment();
        // The bundle is handed over unchanged as the fragment's arguments.
        scanFragment.setArguments(bundle);

        activity.showFragment(scanFragment);
    }
}
