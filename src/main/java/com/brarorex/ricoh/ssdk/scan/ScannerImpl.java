/*
 * Drives a scan job on the device scan service for the app's Scanner interface: settings checks,
 * start, continue, complete and cancel. start registers a service listener that feeds the error
 * handler, builds a job with its listener, and converts the scan action into request attributes.
 * It then either issues the scan or, while the scanner is in error, queues the start until the
 * error clears. Before a scan is issued, logout, going offline and panel sleep are locked under
 * one id and system reset is prevented; releaseResources lifts all of these and resets the per-job
 * state. The current job and event handler are accessed under the instance lock; the cancel and
 * delayed-start flags are atomic.
 */
package com.brarorex.ricoh.ssdk.scan;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ContinueScanSettings;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanEventHandler;
import com.brarorex.device.scan.ScanFile;
import com.brarorex.device.scan.ScanUploader;
import com.brarorex.device.scan.Scanner;
import com.brarorex.device.scan.capability.ClockwiseRotation;
import com.brarorex.ricoh.ssdk.DeviceOffline;
import com.brarorex.ricoh.ssdk.DevicePowerMode;
import com.brarorex.ricoh.ssdk.R;
import com.brarorex.ricoh.ssdk.SystemReset;
import com.brarorex.ricoh.ssdk.auth.logout.DeviceLogout;
import com.brarorex.ricoh.ssdk.auth.state.LoginStateChangeListener;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;
import com.brarorex.ricoh.ssdk.panel.PanelSleep;
import com.brarorex.ricoh.ssdk.tracking.EventTracker;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.velralio.ssdk.function.scan.ScanJob;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerImpl implements Scanner, LoginStateChangeListener {

    /**
     * Identifier for the lock on scan interruptions
     */
    private static final String SCAN_INTERRUPTION_LOCK_ID = "ScannerLockId";
    private final Context context;
    private final DevicePowerMode devicePowerMode;
    private final SystemReset systemReset;
    private final RicohPaperSize ricohPaperSize;
    private final PanelSleep panelSleep;
    private final DeviceLogout deviceLogout;
    private final DeviceOffline deviceOffline;
    private final ScannerErrorHandler errorHandler;
    private final ScanServiceListener scanServiceListener;
    private final ScanFirmwareCapabilities firmwareCapabilities;
    private final ScanSettingsVerifier scanSettingsVerifier;
    private final FileUploadManager fileUploadManager;

    private static final Logger logger = LoggerFactory.getLogger(ScannerImpl.class);

    /**
     * True while a start waits for the scanner error to clear. The queued callback and onLogout
     * both use compareAndSet, so only one of them acts on the waiting start.
     */
    private final AtomicBoolean startDelayedUntilErrorCleared = new AtomicBoolean(false);
    /**
     * Can be set before any job exists; it is cleared in releaseResources.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Incremented only after the service accepts a scan request.
     */
    final AtomicInteger runningJobCount = new AtomicInteger();

    private ScanJob currentScanJob;
    private ScanEventHandler eventHandler;
    /**
     * Read when each job listener is created, so a change applies only to jobs started afterwards.
     */
    private boolean backgroundUploadEnabled;

    public ScannerImpl(Context context, DevicePowerMode devicePowerMode, ScanService scanService) {
        this.context = context;
        this.devicePowerMode = devicePowerMode;
        systemReset = SystemReset.getInstance();
        ricohPaperSize = new RicohPaperSize(scanService);
        panelSleep = PanelSleep.getInstance();
        deviceLogout = DeviceLogout.getInstance();
        deviceOffline = DeviceOffline.getInstance();
        // The listener and this class share one error handler, so service updates and start
        // decisions see the same error state.
        errorHandler = new ScannerErrorHandler(new ScannerErrorDisplayer(context));
        scanServiceListener = new ScanServiceListener(errorHandler);
        firmwareCapabilities = new ScanFirmwareCapabilities();
        scanSettingsVerifier = new ScanSettingsVerifier(firmwareCapabilities);
        fileUploadManager = new FileUploadManager();
    }

    @Override
    public String checkSettings(ScanAction scanAction) {
        return scanSettingsVerifier.verify(context, scanAction);
    }

    @Override
    public String checkStartPreconditions() {
        String result = null;

        // Reads the service state directly. Processing, stopped, or maintenance with a paused
        // reason or scanning detail all count as a job in progress and return a message; otherwise
        // null is returned.
        if (ScannerStatus.isJobInProgress(ScanService.getService().getAttributes())) {
            result = context.getString(R.string.scanJobInProgressMessage);
        }

        return result;
    }

    @Override
    public void start(ScanAction scanAction, final ScanEventHandler eventHandler, ScanUploader scanUploader) {
        logger.debug("Preparing to start scan job. Existing jobs running count: {}, uploads running count: {}, queued upload count: {}.", runningJobCount.get(), fileUploadManager.getActiveUploadCount(), fileUploadManager.getQueuedUploadCount());

        // Wake the device if necessary
        devicePowerMode.wake();

        // On failure the start ends before the handler is stored. onStartJobFailed still resets
        // state and reports through the handler passed in.
        if (!ScanServiceListenerRegistration.register(scanServiceListener, eventHandler)) {
            logger.error("Scan service could not be registered");
            onStartJobFailed(eventHandler, context.getString(R.string.scannerUnavailable));
            return;
        }

        // Stored so that onLogout can fail a start that is still waiting for an error to clear.
        setEventHandler(eventHandler);

        // A new job and listener for every start. The listener gets the background-upload setting
        // as it is at this moment.
        final ScanJob scanJob = createScanJob(eventHandler, context, scanUploader);

        ScanAttributeConverter scanAttributeConverter = new ScanAttributeConverter(getConfig(), firmwareCapabilities);
        final ScanRequestAttributeSet scanRequestAttributeSet = scanAttributeConverter.getAttributes(context, scanAction);

        // The error state comes from the listener's latest service update.
        if (errorHandler.isInError()) {
            // Don't start the scan job as scanner is in error, the scanner will be started once the error is cleared
            delayStartUntilErrorCleared(scanJob, eventHandler, scanRequestAttributeSet);
        } else {
            // Scanner was idle or already running, proceed as usual
            start(scanJob, eventHandler, scanRequestAttributeSet);
        }
    }

    private ScanJob createScanJob(ScanEventHandler eventHandler, Context context, ScanUploader scanUploader) {
        final ScanJob scanJob = new ScanJob();
        ScanJobListenerImpl scanJobListener = new ScanJobListenerImpl(this, eventHandler, context, scanUploader, backgroundUploadEnabled);
        scanJob.addScanJobListener(scanJobListener);
        return scanJob;
    }

    @Override
    public String continueScan(ContinueScanSettings continueScanSettings) {
        String result = null;
        final ScanJob scanJob = getCurrentScanJob();

        HashScanRequestAttributeSet hashScanRequestAttributeSet = getContinueScanJobAttributes(continueScanSettings);
        // Returns null on success, or a message the user can see.
        try {
            logger.debug("Continuing scan");
            scanJob.continueScanJob(hashScanRequestAttributeSet);
        } catch (ScanResponseException e) {
            logger.error("Invalid response for continueScanJob: {} - {}", e.getStatusCode(), e.getErrors(), e);
            // An error naming the document feeder maps to a localized message; any other response
            // uses the exception's own message.
            if (isFeederError(e)) {
                result = context.getString(R.string.originalsMissingFromFeeder);
            } else {
                result = e.getMessage();
            }
        } catch (Exception e) {
            logger.error("Continue scan failed.", e);
            result = e.getMessage();
        }

        return result;
    }

    private HashScanRequestAttributeSet getContinueScanJobAttributes(ContinueScanSettings continueScanSettings) {
        // Only paper size and orientation are sent for the next batch.
        HashScanRequestAttributeSet hashScanRequestAttributeSet = new HashScanRequestAttributeSet();
        ScanAttributeConverter.addPaperSizeAndOrientation(
                continueScanSettings.getPaperSize(),
                continueScanSettings.getOrientation(),
                hashScanRequestAttributeSet);
        return hashScanRequestAttributeSet;
    }

    @Override
    public String completeJob() {
        String result = null;

        final ScanJob scanJob = getCurrentScanJob();
        // Null before a scan was accepted or after releaseResources. In that case null is
        // returned, the same as success.
        if (scanJob != null) {
            try {
                logger.debug("Completing job");
                scanJob.endScanJob();
            } catch (ScanResponseException e) {
                logger.error("Invalid response for endScanJob: {} - {}", e.getStatusCode(), e.getErrors(), e);
                result = e.getMessage();
            } catch (Exception e) {
                logger.error("Continue scan failed.", e);
                result = e.getMessage();
            }
        } else {
            logger.debug("No job exists to complete job");
        }
        return result;
    }

    @Override
    public ClockwiseRotation getRotation(ScanAction scanAction) {
        // Both conditions are needed: for example, a non-JPEG scan always gets NONE, whatever its
        // paper size.
        if (scanAction.isJpeg() && ricohPaperSize.isPaperSizeSupported(scanAction)) {
            // Rotate supported paper sizes when scanning in JPEG
            return ClockwiseRotation.DEGREES_90;
        } else {
            return ClockwiseRotation.NONE;
        }
    }

    @Override
    public void cancel() {
        // Set first, so a job that starts after this call can still see the cancel request through
        // isCancelRequested.
        cancelRequested.set(true);

        final ScanJob scanJob = getCurrentScanJob();
        if (scanJob == null) {
            logger.debug("No started scan job to cancel, will cancel as soon as job starts");
        } else {
            cancel(scanJob);
        }
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLoggingOut() {
    }

    @Override
    public void onLogout() {
        // The listener is unregistered on every logout. Only a start still waiting for an error to
        // clear is failed here.
        ScanServiceListenerRegistration.unregister(scanServiceListener);

        // Clearing the flag makes the queued callback skip its start if it runs later.
        if (startDelayedUntilErrorCleared.compareAndSet(true, false)) {
            logger.debug("Clearing delayed start scan due to logout");
            ScanEventHandler eventHandler = getEventHandler();
            if (eventHandler != null) {
                eventHandler.jobFailed(context.getString(R.string.scannerUnavailable));
            } else {
                logger.error("ScanEventHandler is null, unable to inform it that job has failed, this will likely mean the app still thinks a job is in progress and will cause issues.");
            }
            releaseResources();
        }
    }

    @Override
    public boolean notifyForAdminUser() {
        return false;
    }

    ScannerErrorHandler getErrorHandler() {
        return errorHandler;
    }

    private RicohDeviceSpecificConfig getConfig() {
        return (RicohDeviceSpecificConfig) Controller.getInstance().getDeviceSpecificConfig();
    }

    /**
     * Resets every per-job field and lifts each interruption lock held under the shared id. The
     * listener's event handling is disabled without unregistering it. This runs when a start fails
     * and when a waiting start is dropped on logout.
     */
    void releaseResources() {
        setCurrentScanJob(null);
        scanServiceListener.disableEventHandling();
        setEventHandler(null);
        startDelayedUntilErrorCleared.set(false);
        cancelRequested.set(false);
        deviceLogout.allow(context, SCAN_INTERRUPTION_LOCK_ID);
        systemReset.allow(context, SCAN_INTERRUPTION_LOCK_ID);
        panelSleep.allow(context, SCAN_INTERRUPTION_LOCK_ID);
        deviceOffline.allow(context, SCAN_INTERRUPTION_LOCK_ID);
    }

    private void cancel(final ScanJob scanJob) {
        logger.debug("Canceling");

        // Cancel on a separate thread
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                scanJob.cancelScanJob();
            } catch (ScanException e) {
                logger.error("Canceling scan failed.", e);
            }
        });
    }

    private boolean isFeederError(ScanResponseException e) {
        // True when the value under this error key equals the document feeder's device name.
        return ScanDevice.ADF.getName().equals(e.getErrors().get("error.cannot_accept_now"));
    }

    private void delayStartUntilErrorCleared(final ScanJob scanJob, ScanEventHandler eventHandler, ScanRequestAttributeSet scanRequestAttributeSet) {
        logger.debug("Delaying start scan until error cleared");
        // Set before the callback is queued, so the callback finds it true when the error clears.
        startDelayedUntilErrorCleared.set(true);

        final ScanEventHandler originalEventHandler = eventHandler;
        errorHandler.addOnErrorClearedCallback(() -> {
            // compareAndSet runs the waiting start at most once. It does nothing if logout or
            // releaseResources has already cleared the flag.
            if (startDelayedUntilErrorCleared.compareAndSet(true, false)) {
                logger.debug("Error cleared, starting scan");
                start(scanJob, originalEventHandler, scanRequestAttributeSet);
            }
        });
    }

    private void start(ScanJob scanJob, ScanEventHandler eventHandler, ScanRequestAttributeSet scanRequestAttributeSet) {
        // If any lock fails, the job fails as scanner unavailable, and releaseResources lifts
        // whichever locks were already taken.
        if (!preventScanInterruptions()) {
            logger.error("Cannot start scan job as scan interruptions could not be locked");
            onStartJobFailed(eventHandler, context.getString(R.string.scannerUnavailable));
            return;
        }

        try {
            logger.debug("Issuing start scan request");
            // The count and current job are set only after scan returns without throwing. A failed
            // request therefore leaves no current job for continue, complete or cancel.
            scanJob.scan(scanRequestAttributeSet);
            runningJobCount.incrementAndGet();
            setCurrentScanJob(scanJob);
            EventTracker.getInstance().beginTransaction();
        } catch (ScanResponseException e) {
                logger.error("Failed to start job. Invalid response: {}. Errors: {}", e.getStatusCode(), e.getErrors(), e);
                handleStartJobException(scanJob, eventHandler, scanRequestAttributeSet, e);
            } catch (ScanException e) {
                logger.error("Failed to start job.", e);
                handleStartJobException(scanJob, eventHandler, scanRequestAttributeSet, e);
            }
    }

    private void onStartJobFailed(ScanEventHandler eventHandler, String errorMessage) {
        releaseResources();
        eventHandler.jobFailed(errorMessage);
    }

    private void handleStartJobException(ScanJob scanJob, ScanEventHandler eventHandler, ScanRequestAttributeSet scanRequestAttributeSet, ScanException e) {
        // Checked again after the failure: if the scanner has gone into error, the same job and
        // attributes are queued. The interruption locks taken in start stay held while it waits.
        if (errorHandler.isInError()) {
            // Scan failed because it could not start, however as there is an error this job should be restarted as soon as the error clears
            delayStartUntilErrorCleared(scanJob, eventHandler, scanRequestAttributeSet);
        } else {
            // Scan failed to start, display the appropriate error to the user
            onStartJobFailed(eventHandler, getErrorMessage(e));
        }
    }

    /**
     * Get the error message that can be displayed to the user.
     * @param e The scan exception
     * @return The error message
     */
    private String getErrorMessage(ScanException e) {
        String result;
        // Only a 503 response is mapped to scanner unavailable. Other statuses and plain
        // ScanExceptions use the exception's message.
        if (e instanceof ScanResponseException && ((ScanResponseException) e).getStatusCode() == 503) {
            // A 503 is reported as the scanner being unavailable
            result = context.getString(R.string.scannerUnavailable);
        }
        else {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Locks a number of events which can interrupt a scan job.
     * @return True if the interruptions were locked, false otherwise.
     */
    private boolean preventScanInterruptions() {
        logger.debug("Attempting to prevent scan interruptions");

        // Short-circuits in this order. For example, if the offline lock fails, panel sleep is
        // never tried and false is returned with the logout lock still held.
        if (!deviceLogout.prevent(context, SCAN_INTERRUPTION_LOCK_ID) ||
                !deviceOffline.prevent(context, SCAN_INTERRUPTION_LOCK_ID) ||
                !panelSleep.prevent(context, SCAN_INTERRUPTION_LOCK_ID)) {
            return false;
        }
        // Its result is not checked, so system reset cannot stop a scan from starting.
        systemReset.prevent(context, SCAN_INTERRUPTION_LOCK_ID);

        logger.debug("Prevented scan interruptions");
        return true;
    }

    private synchronized void setCurrentScanJob(ScanJob scanJob) {
        currentScanJob = scanJob;
    }

    private synchronized ScanJob getCurrentScanJob() {
        return currentScanJob;
    }

    private synchronized void setEventHandler(ScanEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    private synchronized ScanEventHandler getEventHandler() {
        return eventHandler;
    }

    boolean isCancelRequested() {
        return cancelRequested.get();
    }

    /**
     * Called when the app process starts.
     * @param application The application starting.
     */
    public void onAppStart(Application application) {
        // Delete the root directory for file storage used by this app
        HddScanFile.deleteRootDirectory(context);

        application.registerActivityLifecycleCallbacks(new ScannerActivityLifecycleCallbacks());
    }

    /**
     * Exceptions from the upload manager propagate to the caller.
     */
    void upload(List<ScanFile> scanFiles, ScanUploader scanUploader) throws Exception {
        fileUploadManager.upload(scanFiles, scanUploader);
    }

    /**
     * Called if the server config has been applied, and provides a chance to implement settings from
     * e.g server config.
     */
    public void onServerConfigApplied() {
        // Both must hold: the server config does not disable async upload, and the firmware
        // supports retrieving files from the HDD. For example, with async allowed but HDD
        // retrieval unsupported, the result is false.
        backgroundUploadEnabled = !((RicohDeviceSpecificConfig)Controller.getInstance()
                .getDeviceSpecificConfig()).isScanUploadAsyncDisabled() &&
                firmwareCapabilities.isFileRetrievalFromHddSupported();
        fileUploadManager.onServerConfigApplied(backgroundUploadEnabled);
    }
}
