/*
 * A device job interface that reports and stops running jobs, allows overrun, and offers copy,
 * fax, print and scan.
 */
package com.brarorex.device.controller;

import com.brarorex.device.tracking.JobType;

public interface DeviceFunction
{
    boolean isJobInProgress();

    void zeroStopJob(JobType deviceTransactionTaskType);

    boolean shouldAllowOnePageOverrun();

    boolean canCopy();

    boolean canFax();

    boolean canPrint();

    boolean canScan();
}
