/*
 * Implements DeviceFunction for the device's built-in functions by passing job queries and stops
 * to the platform held by Controller, which must be initialized first, while copying, faxing,
 * printing and scanning are always allowed.
 */
package com.brarorex.device.controller;

import com.brarorex.device.tracking.JobType;

public class NativeFunctions implements DeviceFunction
{
    @Override
    public boolean isJobInProgress()
    {
        return Controller.getInstance().getPlatform().isJobInProgress();
    }

    @Override
    public void zeroStopJob(JobType deviceTransactionTaskType)
    {
        Controller.getInstance().getPlatform().zeroStopNativeJob(deviceTransactionTaskType);
    }

    /**
     * Always false, so no extra page is allowed past the limit.
     */
    @Override
    public boolean shouldAllowOnePageOverrun()
    {
        return false;
    }

    @Override
    public boolean canCopy()
    {
        return true;
    }

    @Override
    public boolean canFax()
    {
        return true;
    }

    @Override
    public boolean canPrint()
    {
        return true;
    }

    @Override
    public boolean canScan()
    {
        return true;
    }
}
