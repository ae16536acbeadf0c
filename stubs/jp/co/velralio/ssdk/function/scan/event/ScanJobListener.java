// Stand-in of the printer SDK: receives the life-cycle events of a scan job.
package jp.co.velralio.ssdk.function.scan.event;

public interface ScanJobListener {
    void jobCanceled(ScanJobEvent event);

    void jobCompleted(ScanJobEvent event);

    void jobAborted(ScanJobEvent event);

    void jobProcessing(ScanJobEvent event);

    void jobPending(ScanJobEvent event);

    void jobProcessingStop(ScanJobEvent event);
}
