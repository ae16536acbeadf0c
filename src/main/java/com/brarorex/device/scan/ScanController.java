/*
 * Runs one scan job at a time between the view, the device scanner and the server. startScan
 * checks preconditions and claims the job through jobInProgress. It then asks the server for a job
 * id and upload URL and hands the action and a ScanUploader to the Scanner, which reports back
 * through the ScanEventHandler callbacks. Those callbacks and the user calls (cancel, continue,
 * complete) coordinate through atomic flags so each terminal event is handled once, and every
 * terminal path ends in cleanUpJob, which resets all per-job state. A logout in progress changes
 * most paths: paused jobs are forced to complete or cancel, and no further screens are shown.
 */
package com.brarorex.device.scan;

import android.util.Pair;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.scan.capability.ClockwiseRotation;
import com.brarorex.device.tracking.JobType;
import com.brarorex.device.tracking.LockResult;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.util.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a logout observer only while a job with a server id exists: it is added in
 * startScan after the server answers and removed in cleanUpJob.
 */
public class ScanController implements ScanEventHandler, Controller.LogoutObserver {

    private static final Logger logger = LoggerFactory.getLogger(ScanController.class);

    /**
     * Set once a cancel or zero stop has been sent to the scanner; while set, page and pause
     * events are ignored and scanComplete is turned into jobCanceled.
     */
    private final AtomicBoolean cancelInProgress = new AtomicBoolean(false);
    /**
     * Claimed by startScan with compareAndSet(false, true) and released by whichever terminal
     * callback first wins compareAndSet(true, false), so only one of canceled, failed, complete or
     * upload-failed handles a job.
     */
    private final AtomicBoolean jobInProgress = new AtomicBoolean(false);
    /**
     * True from a jobPaused event until the first of continueScan, completeScan or
     * cancelPausedScan clears it with compareAndSet, so only one of them acts on a pause; continue
     * and complete set it back when the scanner returns an error.
     */
    private final AtomicBoolean jobPaused = new AtomicBoolean(false);
    /**
     * Set by completeScan from its logoutRequired argument; read at cancel or completion to choose
     * logging the user out over locking the device or returning to the start.
     */
    private final AtomicBoolean logoutAfterJobFinished = new AtomicBoolean(false);
    /**
     * Starts true and is reset to true by cleanUpJob; subscribers are notified only on an actual
     * transition.
     */
    private final AtomicBoolean isScannerOperable = new AtomicBoolean(true);
    /**
     * Keeps handleJobFailure from running twice at once; released in its finally block.
     */
    private final AtomicBoolean handlingJobFailure = new AtomicBoolean(false);
    /**
     * Chosen through setScanNewDocument; at scanComplete it selects returning to the starting
     * point instead of locking the device.
     */
    private final AtomicBoolean scanNewDocumentAfterJobCompleted = new AtomicBoolean(false);

    /**
     * The return value of each test call is ignored. The list is cleared by cleanUpJob, so
     * subscriptions last only until the current job ends.
     */
    private final List<Predicate<Boolean>> scannerOperableChangeTask = Collections.synchronizedList(new ArrayList<Predicate<Boolean>>());

    private final Scanner scanner;

    /**
     * Per-job fields, read and written only through the synchronized accessors below and nulled by
     * cleanUpJob.
     */
    private String jobId;
    private ScanJobLifecycleView scanJobLifecycleView;
    private PausedJobState pausedJobState;
    private ScanAction scanAction;

    public ScanController(Scanner scanner) {
        this.scanner = scanner;
    }

    /**
     * Fetches the actions for the logged-in user and calling process from the server, then removes
     * in place every action whose enabled flag is false, so the list from fromListMap must support
     * removal.
     */
    public List<ScanAction> getScanActions(final String callingProcess) {

        final Map<String, Object> mapsList = Controller.getInstance().getConnection().getIntegratedScanActions(
                ClientGlobal.getInstance().getLoggedInUserDetails().username, callingProcess);

        final List<ScanAction> scanActions = ScanAction.fromListMap(mapsList);

        Iterator<ScanAction> iterator = scanActions.iterator();
        while (iterator.hasNext()) {
            ScanAction action = iterator.next();
            if (!action.enabled) {
                iterator.remove();
            }
        }

        return scanActions;
    }

    /**
     * In PMITC mode the platform capabilities are copied into a Hashtable and sent with the
     * request; otherwise only user name, calling process and action id are sent.
     */
    public ScanAction getScanActionDetails(final String callingProcess, final ScanAction scanAction) {

        Map<String, Object> scanActionDetailsMap;
        final ServerConnection connection = Controller.getInstance().getConnection();
        final UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();

        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            // If this is PMITC, send capabilities to the server.
            final Hashtable<String, Object> capabilitiesMap = new Hashtable<>(Controller.getInstance().getPlatform().getCapabilities());
            scanActionDetailsMap = connection.getIntegratedScanActionDetailsPMITC(
                    userDetails.username, callingProcess, scanAction.id, capabilitiesMap);
        } else {
            scanActionDetailsMap = connection.getIntegratedScanActionDetails(
                    userDetails.username, callingProcess, scanAction.id);
        }

        return ScanAction.fromDetailsMap(scanActionDetailsMap);
    }

    public boolean getDefaultScanPromptCheckboxState() {
        return Controller.getInstance().getDeviceSpecificConfig().isScanPromptCheckboxChecked();
    }

    /**
     * Preconditions are checked before the job flag is claimed, so a rejected start leaves no
     * state behind. View and action are stored before the server call so the failure path can
     * reach them. A server error status or any exception goes to failure handling, which reports
     * to the server only once a job id has been stored.
     */
    public void startScan(final ScanAction scanAction, final String userEnvironment, final ScanJobLifecycleView scanJobLifecycleView) {

        boolean validStartPreconditionsPassed = validateStartPreconditions(scanAction, scanJobLifecycleView);
        if (!validStartPreconditionsPassed) {
            return;
        }

        // Only one concurrent caller can move the flag from false to true; the others are logged
        // and ignored.
        if (!jobInProgress.compareAndSet(false, true)) {
            logger.warn("Ignoring start scan, job {} is already in progress", getJobId());
            return;
        }

        try {
            logger.debug("Starting scan job for scan action: {}", scanAction.id);
            scanJobLifecycleView.displayScanProgress();
            setScanJobLifecycleView(scanJobLifecycleView);
            setScanAction(scanAction);

            // The scanner's rotation for this action is written into the action before the server
            // is notified and the scanner is started.
            applyRotationSetting(scanAction);

            final IntegratedScanResponse response = notifyServerOfScanStart(scanAction, userEnvironment);
            if (!response.isErrorStatus()) {

                final String jobId = response.getScanJobId();
                setJobId(jobId);
                // Added only once a server job exists, so logoutStarted can force a paused job to
                // finish.
                Controller.getInstance().addLogoutObserver(this);

                final ScanUploader scanUploader = new ScanUploader(jobId,
                                                                   scanAction,
                                                                   response.getScanUploadURL());
                scanner.start(scanAction, this, scanUploader);

            } else {
                logger.error("Error notifying server of scan job start. Server response: {}", response.getMessage());
                handleJobFailure(response.getMessage(), true);
            }
        } catch (Exception e) {
            logger.error("Failed to start scan job", e);
            handleExceptionDuringJob(e);
        }
    }

    /**
     * Shows cancel progress and asks the scanner to cancel; the outcome arrives later through
     * jobCanceled, or through scanComplete, which redirects to jobCanceled while cancelInProgress
     * is set. Repeated calls during a pending cancel are ignored.
     */
    public void cancelScan() {
        if (!jobInProgress.get()) {
            logger.warn("Job cancel requested, but job no longer in progress");
            return;
        }

        if (!cancelInProgress.compareAndSet(false, true)) {
            logger.debug("Ignoring job cancel request, cancel is already in progress");
            return;
        }

        logger.debug("Canceling scan job {}", getJobId());

        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to display cancel progress");
        } else {
            scanJobLifecycleView.displayCancelProgress();
        }

        scanner.cancel();
    }

    /**
     * Same guards and scanner cancel as cancelScan, but the view is not told to display cancel
     * progress.
     */
    void zeroStopScan() {
        if (!jobInProgress.get()) {
            logger.warn("Zero stop requested, but job no longer in progress");
            return;
        }

        if (!cancelInProgress.compareAndSet(false, true)) {
            logger.debug("Ignoring zero stop request, cancel is already in progress");
            return;
        }

        logger.debug("Zero stopping scan job {}", getJobId());
        scanner.cancel();
    }

    @Override
    public void pageScanned(int pageCount) {
        logger.debug("Page scanned event received. Page count = {}", pageCount);

        // Once a cancel is pending, page counts are no longer shown.
        if (cancelInProgress.get()) {
            logger.debug("Ignoring event, cancel is in progress");
            return;
        }

        if (!jobInProgress.get()) {
            logger.warn("Unable to update page count as job is no longer in progress");
            return;
        }

        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to display page count");
            return;
        }

        scanJobLifecycleView.displayPageCount(pageCount);
    }

    /**
     * Records the pause, then decides: during logout the job is forced to finish; if the view
     * wants more pages or the pause is an error, the user is prompted. The exception is a failed
     * paper size detection with no manual paper size option, which cancels. Otherwise the job is
     * completed straight away.
     */
    @Override
    public void jobPaused(PausedJobState pausedJobState) {
        logger.debug("Job paused - {}", pausedJobState);

        if (cancelInProgress.get()) {
            logger.debug("Ignoring event, cancel is in progress");
            return;
        }

        // State is stored before branching so that completeScan and cancelPausedScan below find
        // jobPaused true.
        setPausedJobState(pausedJobState);
        jobPaused.set(true);

        if (Controller.getInstance().isLogoutInProgress()) {
            logger.debug("Job has paused while a logout is in progress");
            forceResumePausedJob(pausedJobState);
            return;
        }

        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to display scan prompt");

        } else if (scanJobLifecycleView.shouldPromptForMorePages() || pausedJobState.isInError()) {

            // Example: detection failed and the action offers no manual size, so the user is told
            // and the paused job is canceled instead of prompted.
            if (pausedJobState.isPaperSizeDetectionFailed() && !scanAction.hasManualPaperSizeOption()) {
                logger.debug("Paper size detection failed and no manual option is available, cancel scan job.");
                scanJobLifecycleView.displayNoManualOptionsToPauseScan();
                cancelPausedScan();
            } else {
                scanJobLifecycleView.displayScanPrompt(pausedJobState);
            }
        } else {
            logger.debug("Not prompting for more pages or error resolution, so completing scan");
            completeScan(false);
        }
    }

    /**
     * Does nothing unless a job is paused; a running job is left to finish through its own
     * callbacks.
     */
    @Override
    public void logoutStarted() {
        if (!jobPaused.get()) {
            return;
        }

        logger.debug("Logout has started while job is paused");
        forceResumePausedJob(getPausedJobState());
    }

    /**
     * Cancels when there is no usable pause state (null or in error) or the scanner is inoperable.
     * Otherwise it tries to complete and falls back to cancel when completeScan returns a
     * non-blank error. If completeScan already canceled because logout is in progress, it returns
     * null and this fallback is skipped.
     */
    private void forceResumePausedJob(PausedJobState pausedJobState) {
        final boolean scannerOperable = isScannerOperable.get();
        if (pausedJobState == null || pausedJobState.isInError() || !scannerOperable) {
            logger.debug("Force resume paused job: canceling. pausedJobState = {}, isScannerOperable = {}",
                         pausedJobState, scannerOperable);
            cancelPausedScan();
        } else {
            logger.debug("Force resume paused job: completing");
            String error = completeScan(false);
            if (StringUtils.isNotBlank(error)) {
                logger.debug("Canceling scan due to a failed complete attempt");
                cancelPausedScan();
            }
        }
    }

    /**
     * Allows observing the scanner operable status change
     *
     * @param predicate is the observing task
     */
    public void subscribeToScannerOperableChange(final Predicate<Boolean> predicate) {
        scannerOperableChangeTask.add(predicate);
    }

    /**
     * Allows to unsubscribe from scanner operable status change
     *
     * @param predicate is the observing task to remove
     */
    public void unsubscribeToScannerOperableChange(final Predicate<Boolean> predicate) {
        scannerOperableChangeTask.remove(predicate);
    }

    @Override
    public void scannerInoperable() {
        // Only the true-to-false transition notifies subscribers. The index loop locks each get
        // separately, not the whole iteration.
        if (!isScannerOperable.compareAndSet(true, false)) {
            return;
        }

        logger.debug("Scanner inoperable");
        for (int i = 0; i < scannerOperableChangeTask.size(); i++) {
            scannerOperableChangeTask.get(i).test(false);
        }
    }

    @Override
    public void scannerOperable() {
        if (!isScannerOperable.compareAndSet(false, true)) {
            return;
        }

        logger.debug("Scanner operable");
        for (int i = 0; i < scannerOperableChangeTask.size(); i++) {
            scannerOperableChangeTask.get(i).test(true);
        }
    }

    public boolean isScannerOperable() {
        return isScannerOperable.get();
    }

    /**
     * Captures the job id, view and logout request before cleanUpJob clears them, then reports
     * CANCELLED only if a job id was assigned. After that, in priority order: nothing if logout is
     * in progress, log out if completeScan asked for it, otherwise return the view to the starting
     * point.
     */
    @Override
    public void jobCanceled() {
        if (!jobInProgress.compareAndSet(true, false)) {
            logger.warn("Job canceled handling requested, but job no longer in progress");
            return;
        }

        final String jobId = getJobId();
        logger.debug("Scan job {} canceled", jobId);

        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        final ScanAction scanAction = getScanAction();

        final boolean logoutRequested = logoutAfterJobFinished.get();

        cleanUpJob();
        if (jobId != null) {
            notifyServerJobCompleted(Controller.getInstance().getConnection(), jobId, "CANCELLED", "Job cancelled");
        }

        final Controller controller = Controller.getInstance();
        if (controller.isLogoutInProgress()) {
            return;
        } else if (logoutRequested) {
            controller.logoutUser();
        } else if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to return to starting point");
        } else {
            scanJobLifecycleView.goBackToStartingPoint(false);
            logger.debug("Going back to the starting point");
        }
    }

    @Override
    public void jobFailed(String message) {
        if (!jobInProgress.compareAndSet(true, false)) {
            logger.warn("Job failed handling requested, but job no longer in progress");
            return;
        }

        handleJobFailure(message, true);
    }

    /**
     * Shared by start errors, exceptions during start, scanner failures and upload failures;
     * notifyServer is false only for upload failures. Example: the server rejects the start, so
     * jobId is still null, nothing is reported, and the message is shown on the view unless logout
     * is in progress.
     */
    private void handleJobFailure(String message, boolean notifyServer) {
        if (!handlingJobFailure.compareAndSet(false, true)) {
            logger.warn("Job failure already being handled");
            return;
        }

        try {
            final String jobId = getJobId();
            logger.debug("Scan job {} failed with message {}", jobId, message);

            final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
            final ScanAction scanAction = getScanAction();

            cleanUpJob();
            if (jobId != null && notifyServer) {
                notifyServerJobCompleted(Controller.getInstance().getConnection(), jobId, "ERROR", message);
            }

            if (Controller.getInstance().isLogoutInProgress()) {
                logger.debug("Not displaying error as logout is in progress");
            } else if (scanJobLifecycleView == null) {
                logger.error("No lifecycle view to display error and show scan details");
            } else {
                scanJobLifecycleView.displayErrorAndShowScanDetails(message);
            }
        } finally {
            handlingJobFailure.set(false);
        }
    }

    /**
     * A completion while a cancel is pending is handled as a cancel. Otherwise it claims the
     * terminal transition and shows the complete screen for 2000 ms when a view exists. It then
     * either returns to the starting point for a new document, first completing the device
     * transaction in MF mode, or locks or logs out. cleanUpJob runs last, so the view field is
     * still set when used.
     */
    @Override
    public void scanComplete() {

        if (cancelInProgress.get()) {
            logger.debug("Pages finished scanning but cancel is in progress, canceling");
            jobCanceled();
            return;
        }

        if (!jobInProgress.compareAndSet(true, false)) {
            logger.warn("Pages finished scanning handling requested, but job no longer in progress");
            return;
        }

        final String jobId = getJobId();
        logger.debug("Pages finished scanning. Id: {}", jobId);

        if (displayScanComplete()) {
            final long sleepTimeMilli = 2000L;
            Controller.sleep(sleepTimeMilli);
        }

        if (scanNewDocumentAfterJobCompleted.get()) {

            if (Controller.getInstance().getAppMode() == AppMode.MF) {
                logger.debug("Completing current transaction before returning to starting point");

                try {
                    TrackingController.getInstance().completeCurrentDeviceTransaction(true);
                    logger.debug("Completed current transaction, returning to starting point");

                } catch (Exception e) {
                    logger.error("Failed to complete current device transaction", e);
                }
            }

            scanJobLifecycleView.goBackToStartingPoint(true);

        } else {
            lockDeviceOnJobCompletion();
        }

        cleanUpJob();
    }

    /**
     * Skipped during logout. Logs out if it was requested; otherwise it locks through
     * TrackingController and shows the post-login screen only if the lock completed, no logout
     * started meanwhile and a user is still logged in. A ConnectionException requests a controller
     * restart; other exceptions are only logged.
     */
    private void lockDeviceOnJobCompletion() {
        final Controller controller = Controller.getInstance();
        if (controller.isLogoutInProgress()) {
            logger.debug("Not locking the device - logout is in progress");
            return;
        }

        try {
            if (logoutAfterJobFinished.get()) {
                controller.logoutUser();
            } else {
                final LockResult lockResult = TrackingController.getInstance().lockDevice();
                logger.debug("Lock result = {}", lockResult);

                if (LockResult.LOCK_COMPLETED.equals(lockResult) &&
                    !controller.isLogoutInProgress() && controller.isUserLoggedIn()) {
                    displayPostLoginScreen();
                }
            }

        } catch (Exception e) {
            logger.error("Failed to lock the device", e);
            if (e instanceof ConnectionException) {
                handleConnectionException((ConnectionException) e);
            }
        }
    }

    /**
     * @param scanSettings the scan settings
     * @return error string or blank if successful
     */
    public String continueScan(final ContinueScanSettings scanSettings) {

        // Returns null when not paused, or when a scanner error during logout led to a cancel; any
        // other non-blank error leaves the job paused so the user can retry.
        if (!jobPaused.compareAndSet(true, false)) {
            logger.debug("Not continuing scan as job is not paused");
            return null;
        }

        logger.debug("Continuing scan");

        final String errString = scanner.continueScan(scanSettings);

        if (StringUtils.isNotBlank(errString)) {
            logger.error("Unable to continue scan - {}", errString);
            jobPaused.set(true);

            if (Controller.getInstance().isLogoutInProgress()) {
                logger.debug("Canceling scan as logout is in progress");
                cancelPausedScan();
                return null;
            }
        }

        return errString;
    }

    public void setScanNewDocument(boolean isScanNewDocument) {
        // compareAndSet from the opposite value stores isScanNewDocument; if the flag already
        // holds that value nothing changes, so the result is the same as a plain set.
        scanNewDocumentAfterJobCompleted.compareAndSet(!isScanNewDocument, isScanNewDocument);
    }

    /**
     * @param logoutRequired true if user needs to be logged out
     * @return error string or blank if successful
     */
    public String completeScan(boolean logoutRequired) {
        // The logout request is stored even when completion fails. On a scanner error the job
        // stays paused and the error is returned, unless logout was requested or is in progress,
        // in which case the paused job is canceled and null returned.
        if (!jobPaused.compareAndSet(true, false)) {
            logger.warn("Not completing scan as job is not paused");
            return null;
        }

        logger.debug("Completing scan. logoutRequired = {}", logoutRequired);
        final String errString = scanner.completeJob();

        logoutAfterJobFinished.set(logoutRequired);

        if (StringUtils.isNotBlank(errString)) {
            logger.error("Unable to complete scan - {}", errString);
            jobPaused.set(true);

            if (logoutRequired || Controller.getInstance().isLogoutInProgress()) {
                logger.debug("Canceling scan due to logout");
                cancelPausedScan();
                return null;
            }
        }

        return errString;
    }

    public void cancelPausedScan() {
        // Clearing the pause first makes any later continue or complete for the same pause a
        // no-op.
        if (jobPaused.compareAndSet(true, false)) {
            cancelScan();
        } else {
            logger.warn("Not canceling paused job as job is not paused");
        }
    }

    public boolean isViewRegistered() {
        return (getScanJobLifecycleView() != null);
    }

    public boolean isJobInProgress() {
        return jobInProgress.get();
    }

    @Override
    public void synchronousUploadStarted() {
        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to display scan upload");
        } else {
            scanJobLifecycleView.displayUploadProgress();
        }
    }

    @Override
    public void synchronousUploadFailed(String message) {
        // Upload failures call handleJobFailure with notifyServer false, so no completion status
        // is sent to the server on this path.
        if (!jobInProgress.compareAndSet(true, false)) {
            logger.warn("Synchronous upload failure handling requested, but job no longer in progress");
            return;
        }

        handleJobFailure(message, false);
    }

    private void displayPostLoginScreen() {
        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to display post-login screen");
        } else {
            scanJobLifecycleView.displayPostLoginScreen();
        }
    }

    private boolean displayScanComplete() {
        final ScanJobLifecycleView scanJobLifecycleView = getScanJobLifecycleView();
        if (scanJobLifecycleView == null) {
            logger.error("No lifecycle view to display scan complete");
            return false;
        }

        scanJobLifecycleView.displayScanComplete();
        return true;
    }

    /**
     * Checks in this order: logout, login, PMITC field validation, scanner support for the
     * settings, scanner readiness, and scan credit when the device is a function scanner. The
     * first failure is shown on the view where the check provides one and ends the check. The
     * spinner is hidden in finally even if validation throws.
     */
    private boolean validateStartPreconditions(final ScanAction scanAction, final ScanJobLifecycleView scanJobLifecycleView) {

        if (Controller.getInstance().isLogoutInProgress()) {
            logger.debug("Ignoring start scan, logout is in progress");
            return false;

        } else if (!ClientGlobal.getInstance().isUserLoggedIn()) {
            logger.warn("Cannot start scan as no user is logged in");
            return false;

        } else if (Controller.getInstance().getAppMode() == AppMode.PMITC) {

            Pair<String, String> invalidFieldPair = null;

            scanJobLifecycleView.showProgressSpinnerScreen();
            try {
                invalidFieldPair = ScanFieldsValidator.validateAllFields(scanAction);
            } finally {
                scanJobLifecycleView.hideProgressSpinnerScreen();
            }

            if (invalidFieldPair != null) {
                final String invalidFieldId = invalidFieldPair.first;
                final String errorMessage = invalidFieldPair.second;

                // Focuses the field named by the validator, then shows its message.
                scanJobLifecycleView.focusOnField(invalidFieldId);
                scanJobLifecycleView.displayErrorPreventingScanStart(errorMessage);

                return false;
            }
        }

        final String scanActionCheckError = scanner.checkSettings(scanAction);
        if (StringUtils.isNotBlank(scanActionCheckError)) {
            logger.debug("Cannot start scan as scan action settings combination is not supported");
            scanJobLifecycleView.displayErrorPreventingScanStart(scanActionCheckError);
            return false;
        }

        final String startCheckError = scanner.checkStartPreconditions();

        if (StringUtils.isNotBlank(startCheckError)) {
            logger.debug("Scanner start preconditions check failed: {}", startCheckError);
            scanJobLifecycleView.displayErrorPreventingScanStart(startCheckError);
            return false;

        } else if (SystemConfig.getInstance().isFunctionScanner() && !TrackingController.getInstance()
                .getSessionProgress()
                .hasCreditToStartJob(JobType.SCAN)) {

            logger.debug("Cannot start scanning due to insufficient credit.");
            scanJobLifecycleView.displayInsufficientCreditToStartScan();
            return false;
        }

        return true;
    }

    private void applyRotationSetting(final ScanAction scanAction) {
        final ClockwiseRotation clockwiseRotation = scanner.getRotation(scanAction);
        logger.debug("Applying rotation setting {} to scan action", clockwiseRotation);
        scanAction.setClockwiseRotation(clockwiseRotation.getValue());
    }

    private void handleConnectionException(ConnectionException e) {
        Controller.getInstance().restartRequired(e.getMessage());
    }

    /**
     * Connection errors clean up without reporting to the server and request a restart. Any other
     * exception goes to the failure path with its message, a null message becoming an empty
     * string.
     */
    private void handleExceptionDuringJob(Exception e) {
        if (e instanceof ConnectionException) {
            cleanUpJob();
            handleConnectionException((ConnectionException) e);
        } else {
            String message = e.getMessage();
            if (message == null) {
                message = StringUtils.EMPTY;
            }

            handleJobFailure(message, true);
        }
    }

    /**
     * Sends user name, environment, action id, fields and settings; the reply map is parsed into a
     * response that carries either the job id and upload URL or an error message.
     */
    private IntegratedScanResponse notifyServerOfScanStart(final ScanAction scanAction, final String userEnvironment) {

        final String username = ClientGlobal.getInstance().getLoggedInUserName();
        final String scanActionId = scanAction.id;

        final Map<String, String> responseMap = Controller.getInstance().getConnection()
                .integratedScanJobStarted(username, userEnvironment, scanActionId, scanAction.fields,
                                          scanAction.settings);

        return IntegratedScanResponse.fromMap(responseMap);
    }

    /**
     * Every exception is caught and logged, so a failed report never stops the local cleanup and
     * navigation that follow.
     */
    static void notifyServerJobCompleted(final ServerConnection connection, final String jobId,
                                         final String status, final String message) {
        try {
            connection.integratedScanJobCompleted(jobId, status, message);
        } catch (Exception e) {
            logger.error("Failed to notify server of job completion", e);
        }
    }

    /**
     * Resets every per-job value, including operable state and subscriptions, and deregisters the
     * logout observer. It runs under the same monitor as the field accessors.
     */
    private synchronized void cleanUpJob() {
        logger.debug("Clean up");
        setScanAction(null);
        setJobId(null);
        setScanJobLifecycleView(null);
        jobPaused.set(false);
        setPausedJobState(null);
        logoutAfterJobFinished.set(false);
        jobInProgress.set(false);
        cancelInProgress.set(false);
        isScannerOperable.set(true);
        scannerOperableChangeTask.clear();
        scanNewDocumentAfterJobCompleted.set(false);

        Controller.getInstance().removeLogoutObserver(this);
    }

    private synchronized void setJobId(final String jobId) {
        this.jobId = jobId;
    }

    public synchronized String getJobId() {
        return jobId;
    }

    private synchronized void setScanJobLifecycleView(final ScanJobLifecycleView scanJobLifecycleView) {
        this.scanJobLifecycleView = scanJobLifecycleView;
    }

    private synchronized ScanJobLifecycleView getScanJobLifecycleView() {
        return scanJobLifecycleView;
    }

    private synchronized void setPausedJobState(final PausedJobState pausedJobState) {
        this.pausedJobState = pausedJobState;
    }

    private synchronized PausedJobState getPausedJobState() {
        return this.pausedJobState;
    }

    private synchronized void setScanAction(final ScanAction scanAction) {
        this.scanAction = scanAction;
    }

    private synchronized ScanAction getScanAction() {
        return this.scanAction;
    }
}
