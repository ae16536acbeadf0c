package com.brarorex.device.scan;

import com.brarorex.device.scan.capability.ClockwiseRotation;

import javax.annotation.Nullable;

/**
 * A scan action scanner
 */
public interface Scanner {
    /**
     * Check for any reason why the scan job cannot start.
     */
    String checkStartPreconditions();

    /**
     * Check for any reason why the provided scan action settings cannot be used.
     */
    String checkSettings(ScanAction scanAction);

    /**
     * Determines the orientation of the output files based on the provided scan action settings.
     */
    ClockwiseRotation getRotation(ScanAction scanAction);

    /**
     * Execute the scan job using the provided settings, delivering all scanned output to the provided {@link ScanEventHandler}
     * and uploading it via the provided {@link ScanUploader}.
     */
    void start(ScanAction scanAction, ScanEventHandler eventHandler, ScanUploader provider);

    /**
     * Complete the current job.
     * @return an error message if there was an error, or null if the job was completed successfully.
     */
    String completeJob();

    /**
     * Instruct the current job to be continued.
     * @return an error message if the job could not be continued, or null otherwise.
     */
    @Nullable
    String continueScan(ContinueScanSettings continueScanSettings);

    /**
     * Terminate the running scan job.
     */
    void cancel();
}
