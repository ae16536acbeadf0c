/*
 * Tells the device controller that this function can scan but cannot copy, fax or print. Job
 * queries check the controller's scan controller first and the platform second. Each call fetches
 * the controller singleton again instead of keeping a reference.
 */
package com.brarorex.device.scan;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.DeviceFunction;
import com.brarorex.device.tracking.JobType;

public class IntegratedScanFunction implements DeviceFunction {

    public IntegratedScanFunction() {
    }

    @Override
    public boolean isJobInProgress() {
        Controller controller = Controller.getInstance();
        return controller.getScanController().isJobInProgress() || controller.getPlatform().isJobInProgress();
    }

    @Override
    public void zeroStopJob(JobType jobType) {
        Controller controller = Controller.getInstance();
        ScanController scanController = controller.getScanController();
        // A running scan job takes precedence, and the platform's native job is stopped only when
        // no scan job is in progress.
        if (scanController.isJobInProgress()) {
            scanController.zeroStopScan();
        } else {
            controller.getPlatform().zeroStopNativeJob(jobType);
        }
    }

    @Override
    public boolean shouldAllowOnePageOverrun() {
        return Controller.getInstance().getScanController().isJobInProgress();
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canFax() {
        return false;
    }

    @Override
    public boolean canPrint() {
        return false;
    }

    @Override
    public boolean canScan() {
        return true;
    }
}
