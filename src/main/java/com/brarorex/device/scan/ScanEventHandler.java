package com.brarorex.device.scan;

/**
 * Scanner callbacks for one job. ScanController handles each job-ending callback only once.
 */
public interface ScanEventHandler {
    void pageScanned(int pageCount);

    void jobPaused(PausedJobState pausedJobState);

    void scannerInoperable();

    void scannerOperable();

    /** The job has been canceled */
    void jobCanceled();

    /** The job has failed */
    void jobFailed(String message);

    /** The job has completed */
    void scanComplete();

    void synchronousUploadStarted();

    void synchronousUploadFailed(String errorMessage);

}
