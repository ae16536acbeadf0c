/*
 * Reacts to the scan job events that the device SDK sends for one job and turns them into
 * ScanEventHandler calls, uploads and cleanup. The progress and pause events (jobProcessing,
 * jobPending and jobProcessingStop) report page counts, detect a multi-file job and report pauses.
 * The completed, canceled and aborted events lead to onFinalJobEventReceived, which acts only once
 * per listener. When background upload is enabled and scanning completes, the handler is told
 * early, and sleep and offline locks tagged with the job id are held until the final event.
 * Otherwise the upload runs synchronously inside jobCompleted.
 */
package com.brarorex.ricoh.ssdk.scan;

import android.content.Context;
import android.os.AsyncTask;

import com.brarorex.device.scan.PausedJobState;
import com.brarorex.device.scan.ScanEventHandler;
import com.brarorex.device.scan.ScanFile;
import com.brarorex.device.scan.ScanUploader;
import com.brarorex.device.tracking.JobType;
import com.brarorex.ricoh.ssdk.DeviceOffline;
import com.brarorex.ricoh.ssdk.R;
import com.brarorex.ricoh.ssdk.panel.PanelSleep;
import com.brarorex.ricoh.ssdk.tracking.EventTracker;

import java.util.List;

import javax.annotation.Nullable;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobFilingInfo;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobState;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;
import jp.co.velralio.ssdk.function.scan.event.ScanJobEvent;
import jp.co.velralio.ssdk.function.scan.event.ScanJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanJobListenerImpl implements ScanJobListener {

    private static final Logger logger = LoggerFactory.getLogger(ScanJobListenerImpl.class);

    private static final String RECEIVED_EVENT_LOG = "Received event '{}'. JobId: {}. Attributes: {}";
    private static final String FINISHED_HANDLING_EVENT_LOG = "Finished handling event '{}'";

    private final ScannerImpl scanner;
    private final ScanEventHandler eventHandler;
    private final Context context;
    private final ScanUploader scanUploader;
    /**
     * When true, the handler gets scanComplete as soon as scanning finishes, before the upload
     * result is known.
     */
    private final boolean backgroundUploadEnabled;

    /**
     * Latched by onScanCompleteStatusReceived and never reset; together with
     * backgroundUploadEnabled it decides whether the job counts as running in the background.
     */
    private boolean scanCompleteStatusReceived;
    /**
     * Latched once a filed page count above one is seen and never reset, so jobCompleted reads the
     * files as a multi-file job.
     */
    private boolean multiFileJob;
    /**
     * Previous progress event, read by jobProcessingStop to skip repeated stop events; it stays
     * null until the first processing, pending or stop event.
     */
    private @Nullable ScanJobEvent lastEventProcessed;
    /**
     * Set by the first onFinalJobEventReceived call, so the job is finalized only once.
     */
    private boolean finalJobEventReceived;

    ScanJobListenerImpl(ScannerImpl scanner, ScanEventHandler eventHandler, Context context, ScanUploader scanUploader,
            boolean backgroundUploadEnabled) {
        this.scanner = scanner;
        this.eventHandler = eventHandler;
        this.context = context;
        this.scanUploader = scanUploader;
        this.backgroundUploadEnabled = backgroundUploadEnabled;

        logger.debug("Background uploading enabled: {}", backgroundUploadEnabled);
    }

    @Override
    public void jobCanceled(ScanJobEvent event) {
        ScanJobAttributeSet attributes = event.getAttributeSet();
        ScanJobAttribute scanJobState = attributes.get(ScanJobState.class);
        logger.debug(RECEIVED_EVENT_LOG, scanJobState, scanUploader.getJobId(), attributes.getCollection());

        // A cancel carries no message, so the error string is empty.
        onFinalJobEventReceived(FinalState.CANCELED, "");

        logger.debug(FINISHED_HANDLING_EVENT_LOG, scanJobState);
    }

    @Override
    public void jobCompleted(ScanJobEvent event) {
        ScanJobAttributeSet attributes = event.getAttributeSet();
        ScanJobAttribute scanJobState = attributes.get(ScanJobState.class);
        logger.debug(RECEIVED_EVENT_LOG, scanJobState, scanUploader.getJobId(), attributes.getCollection());

        // A pending event with a zero page count may already have finalized the job as failed, and
        // uploading after that would report a second outcome.
        if (finalJobEventReceived) {
            logger.debug("Job already finalized, not actioning this event");
            return;
        }

        // This is a no-op if jobPending already saw the scan-complete status. It must run before
        // the upload so that, in background mode, the locks are held during the upload.
        onScanCompleteStatusReceived();

        try {
            // The file list comes from this event's attributes, shaped by multiFileJob as latched
            // during earlier jobProcessing events.
            List<ScanFile> scanFiles = new ScanFileGetter().get(attributes, multiFileJob);
            scanner.upload(scanFiles, scanUploader);
        } catch (Exception e) {
            logger.error("Scan upload for job '{}' failed", scanUploader.getJobId(), e);
            // Any exception from reading the files or uploading ends the job as UPLOAD_FAILED with
            // the exception message, which is null for exceptions without one.
            onFinalJobEventReceived(FinalState.UPLOAD_FAILED, e.getMessage());
            return;
        }

        onFinalJobEventReceived(FinalState.COMPLETED, "");

        logger.debug(FINISHED_HANDLING_EVENT_LOG, scanJobState);
    }

    @Override
    public void jobAborted(ScanJobEvent event) {
        ScanJobAttributeSet attributes = event.getAttributeSet();
        ScanJobAttribute scanJobState = attributes.get(ScanJobState.class);
        logger.debug(RECEIVED_EVENT_LOG, scanJobState, scanUploader.getJobId(), attributes.getCollection());

        // The same message serves both the server notice and the jobFailed call.
        String failureMessage = getAbortReason(attributes);

        if (isRunningInBackground()) {
            // If the job was running in the background, the server needs to be notified that the job couldn't complete
            logger.debug("Received job aborted event for job running in background, notifying server of failure");
            scanUploader.notifyServerFileProductionFailed(failureMessage);
        }

        // In background mode this only releases the locks, so the server notice above is the only
        // failure report.
        onFinalJobEventReceived(FinalState.FAILED, failureMessage);

        logger.debug(FINISHED_HANDLING_EVENT_LOG, scanJobState);
    }

    @Override
    public void jobProcessing(ScanJobEvent event) {
        ScanJobAttributeSet attributes = event.getAttributeSet();
        ScanJobAttribute scanJobState = attributes.get(ScanJobState.class);
        logger.debug(RECEIVED_EVENT_LOG, scanJobState, scanUploader.getJobId(), attributes.getCollection());

        ScanJobFilingInfo filingInfo = (ScanJobFilingInfo) attributes.get(ScanJobFilingInfo.class);
        // This is checked on every processing event so the flag is set before jobCompleted reads
        // the files.
        checkIfMultiFileJob(filingInfo);

        // Only events that JobStatus reports as scanning in progress produce a pageScanned call.
        if (JobStatus.isScanningInProgress(attributes)) {
            int pageCount = JobStatus.getPageCount(attributes);
            eventHandler.pageScanned(pageCount);
        }

        // Recording a non-stop event here lets the next jobProcessingStop be actioned again after
        // a resume.
        lastEventProcessed = event;

        logger.debug(FINISHED_HANDLING_EVENT_LOG, scanJobState);
    }

    @Override
    public void jobPending(ScanJobEvent event) {
        ScanJobAttributeSet attributes = event.getAttributeSet();
        ScanJobAttribute scanJobState = attributes.get(ScanJobState.class);
        logger.debug(RECEIVED_EVENT_LOG, scanJobState, scanUploader.getJobId(), attributes.getCollection());

        // A completed scan with 0 pages is finalized as FAILED with the noScanFiles text, which
        // also makes a later jobCompleted return early.
        if (JobStatus.isScanningCompleted(attributes)) {
            if (JobStatus.getPageCount(attributes) == 0) {
                logger.debug("Found a scanComplete status but with 0 page count, treating this as a failed job.");
                onFinalJobEventReceived(FinalState.FAILED, context.getString(R.string.noScanFiles));
            } else {
                onScanCompleteStatusReceived();
            }
        } else if (scanner.isCancelRequested()) {
            logger.debug("Processing the pending cancel request");
            scanner.cancel();
        }

        lastEventProcessed = event;

        logger.debug(FINISHED_HANDLING_EVENT_LOG, scanJobState);
    }

    @Override
    public void jobProcessingStop(ScanJobEvent event) {
        ScanJobAttributeSet attributes = event.getAttributeSet();
        ScanJobAttribute scanJobState = attributes.get(ScanJobState.class);
        logger.debug(RECEIVED_EVENT_LOG, scanJobState, scanUploader.getJobId(), attributes.getCollection());

        if (lastEventProcessed != null && JobStatus.isProcessingStopped(lastEventProcessed.getAttributeSet())) {
            // If we get multiple jobProcessingStop events in a row before resuming a job, don't action the subsequent
            // ones (even if processor state reason is different).
            logger.debug(
                    "Already processed the first jobProcessingStop event and haven't resumed yet, not actioning this event");
        } else {
            // The builder starts from the current page count. The first matching branch below sets
            // the error, the reason and whether the job can continue, so the order of the checks
            // decides which reason wins when several apply.
            PausedJobState.Builder pausedJobStateBuilder =
                    new PausedJobState.Builder(JobStatus.getPageCount(attributes));

            if (JobStatus.isMemoryOver(attributes)) {
                // Memory full is reported as an error without canContinue.
                pausedJobStateBuilder.inError().withReason(context.getString(R.string.memoryFull));
            } else if (JobStatus.isPaperJam(attributes)) {
                pausedJobStateBuilder.inError().withReason(context.getString(R.string.paperJam)).canContinue();
            } else if (JobStatus.isWaitingToScanMore(attributes)) {
                // Waiting for more originals is a pause without an error, and the job can
                // continue.
                pausedJobStateBuilder.canContinue();
            } else if (JobStatus.isCannotDetectOriginalSize(attributes)) {
                String errorMessage = context.getString(R.string.failToDetectPaperSize);
                // sizeDetectionFailed additionally marks this case in the paused state, apart from
                // the other continuable errors.
                pausedJobStateBuilder.inError().withReason(errorMessage).canContinue().sizeDetectionFailed();
            } else if (JobStatus.isMaxPagesExceeded(attributes)) {
                // This pause cannot continue; its reason is the device's first state reason as
                // text.
                pausedJobStateBuilder.inError().withReason(JobStatus.getFirstStateReason(attributes).toString());
            } else {
                // Fallback for any other stop: the first state reason if present, else the
                // unknownError text, and the job can continue.
                String stateReason = null;
                ScanJobStateReason jobStateReason = JobStatus.getFirstStateReason(attributes);
                if (jobStateReason != null) {
                    stateReason = jobStateReason.toString();
                }
                if (stateReason == null) {
                    stateReason = context.getString(R.string.unknownError);
                }

                pausedJobStateBuilder.inError().withReason(stateReason).canContinue();
            }

            eventHandler.jobPaused(pausedJobStateBuilder.build());
        }

        // The event is stored even when skipped, so a run of stop events stays suppressed until a
        // processing or pending event replaces it.
        lastEventProcessed = event;

        logger.debug(FINISHED_HANDLING_EVENT_LOG, scanJobState);
    }

    /**
     * Memory-over takes precedence; otherwise the first state reason's text is used, or
     * unknownError when the device gives none.
     */
    private String getAbortReason(ScanJobAttributeSet attributes) {
        if (JobStatus.isMemoryOver(attributes)) {
            return context.getString(R.string.memoryFull);
        }

        ScanJobStateReason jobStateReason = JobStatus.getFirstStateReason(attributes);
        return (jobStateReason != null) ? jobStateReason.toString() : context.getString(R.string.unknownError);
    }

    private void checkIfMultiFileJob(ScanJobFilingInfo filingInfo) {
        // For example, a filed page count of 2 on any processing event sets the flag, and a later
        // event with 1 leaves it true.
        if (!multiFileJob && filingInfo != null && filingInfo.getFiledPageCount() > 1) {
            logger.debug("Detected multi-file job");
            multiFileJob = true;
        }
    }

    /**
     * Runs at most once per job, whether it is triggered by jobPending or by jobCompleted.
     */
    private void onScanCompleteStatusReceived() {
        if (!scanCompleteStatusReceived) {
            scanCompleteStatusReceived = true;

            if (backgroundUploadEnabled) {
                logger.debug("Pages finished scanning, background upload enabled, "
                        + "notifying event handler that job is complete.");
                // The locks are taken before the handler hears scanComplete and are released only
                // in onFinalJobEventReceived, so they stay held while the upload continues.
                toggleDeviceTransitionPrevention(true);
                // Scanner resources are released and the tracking transaction committed here, so
                // the final event in background mode does not repeat it.
                onScanningDone(true);
                // scanComplete runs on the shared AsyncTask thread pool, off the thread that
                // delivers SDK events.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(eventHandler::scanComplete);
            } else {
                logger.debug("Pages finished scanning, notifying event handler that uploading synchronously will begin");
                // In this mode the outcome is reported later by onFinalJobEventReceived.
                eventHandler.synchronousUploadStarted();
            }
        }
    }

    private void onScanningDone(boolean isSuccessful) {
        // Resources are released whether or not the job succeeded; only the tracking call differs.
        scanner.releaseResources();

        if (isSuccessful) {
            EventTracker.getInstance().commitTransaction();
        } else {
            EventTracker.getInstance().cancelTransaction(JobType.SCAN);
        }
    }

    private void toggleDeviceTransitionPrevention(boolean prevent) {
        // The same job id gives the same tag for prevent and for allow, so each job releases only
        // its own locks.
        String tag = "scan-upload-lock-id-" + scanUploader.getJobId();

        if (prevent) {
            PanelSleep.getInstance().prevent(context, tag);
            DeviceOffline.getInstance().prevent(context, tag);
        } else {
            PanelSleep.getInstance().allow(context, tag);
            DeviceOffline.getInstance().allow(context, tag);
        }
    }

    /**
     * Only the first call acts and decrements runningJobCount. In background mode the handler already got
     * scanComplete, so only the locks are released and the handler gets no further call, even for
     * a failure.
     */
    private void onFinalJobEventReceived(FinalState finalState, String error) {
        if (finalJobEventReceived) {
            logger.debug("Job already finalized, ignoring final state {}", finalState);
            return;
        }
        finalJobEventReceived = true;

        // The flag above ensures this listener decrements the count only once. For example, with
        // two jobs running the count goes from 2 to 1.
        int numRunningJobs = scanner.runningJobCount.decrementAndGet();

        boolean runningInBackground = isRunningInBackground();
        logger.debug("Final job event received. Final state: {}. Job running in background: {}. Running job count now: {}",
                finalState, runningInBackground, numRunningJobs);

        // Background jobs already released resources and committed tracking when scanning
        // finished, so only the locks remain to drop.
        if (runningInBackground) {
            toggleDeviceTransitionPrevention(false);
        } else {
            // Only COMPLETED commits the tracking transaction; CANCELED, FAILED and UPLOAD_FAILED
            // cancel it as a SCAN job.
            onScanningDone(finalState == FinalState.COMPLETED);
            switch (finalState) {
                case CANCELED:
                    eventHandler.jobCanceled();
                    break;
                case COMPLETED:
                    eventHandler.scanComplete();
                    break;
                case FAILED:
                    eventHandler.jobFailed(error);
                    break;
                case UPLOAD_FAILED:
                    eventHandler.synchronousUploadFailed(error);
                    break;
            }
        }
    }

    private boolean isRunningInBackground() {
        // For example, if background upload is enabled but the job aborts before scan complete,
        // this returns false and the handler receives jobFailed.
        return scanCompleteStatusReceived && backgroundUploadEnabled;
    }

    /**
     * These are the outcomes passed to onFinalJobEventReceived; when the job is not in the
     * background, each maps to exactly one handler call.
     */
    private enum FinalState {
        FAILED,
        CANCELED,
        COMPLETED,
        UPLOAD_FAILED
    }
}
