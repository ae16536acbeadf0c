/*
 * Decides which device functions (copy, print, scan, fax) a logged-in user may use, from system
 * configuration, what the device supports, the user's own permissions and costs and credit fetched
 * from the server. It keeps the user's device session, recomputes credit each time the platform
 * reports job activity, and tells any registered session view. It locks and unlocks the device,
 * waiting for running jobs and letting a registered locking view drive lock retries. When a
 * session ends it sends the job to the server as a device transaction, which is persisted while
 * open so an unfinished one can be completed later. The expected order is shouldEnableDevice, then
 * unlockDevice, then lockDevice, all sharing the atomic fields of one lazily created instance.
 */
package com.brarorex.device.tracking;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.DeviceFunction;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.init.DeviceSpecificConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.network.TransactionException;
import com.brarorex.device.scan.IntegratedScanFunction;
import com.brarorex.device.util.CostComparator;
import com.brarorex.util.Redact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingController {
    private static final Logger logger = LoggerFactory.getLogger(TrackingController.class);

    /**
     * Created on first call to getInstance and never replaced.
     */
    private static TrackingController instance;
    /**
     * Stays null until setFunctionAndPermissions runs; zeroStopJob, lockDevice (when a session
     * exists) and shouldAllowOnePageOverrun dereference it directly, so they need a function to
     * have been applied first.
     */
    private DeviceFunction deviceFunction; //Set when the permissions for a function are applied

    //Are we currently unlocking the device (so we can ignore these unlock requests)?
    private final AtomicBoolean isUnlockInProgress = new AtomicBoolean(false);

    //Are we currently locking the device (so we can ignore these lock requests)?
    private final AtomicBoolean isLockInProgress = new AtomicBoolean(false);

    //If lock retry is happening, this will be set to true. When a retry is requested, this will be set to false
    //and the controller will retry locking the device.
    private final AtomicBoolean waitForLockRetry = new AtomicBoolean(false);

    //If lock retry is happening, and we want to abort the lock attempt, this will be set to true. It is reset
    //once the retry wait has completed.
    private final AtomicBoolean abortLockRetry = new AtomicBoolean(false);

    //Do we want to log out the user as soon as the device has been locked (due to certain lock operations)
    private final AtomicBoolean logoutWhenLocked = new AtomicBoolean(false);

    //Device session (ONLY for this user). This is only set when a user begins a session
    private final AtomicReference<UserDeviceSession> deviceSession = new AtomicReference<>();

    //Last lock state
    private final AtomicReference<LockState> lockState = new AtomicReference<>();

    /**
     * Latest credit snapshot for the session; it is replaced as a whole, so a reader gets credit,
     * out-of-credit flag and page count from the same update.
     */
    private final AtomicReference<SessionProgress> sessionProgress = new AtomicReference<>();

    //The device locking view, if any dialog is currently visible.
    private final AtomicReference<DeviceLockingView> deviceLockingView = new AtomicReference<>();

    //The device session view, if any dialog is currently visible.
    private final AtomicReference<DeviceSessionView> deviceSessionView = new AtomicReference<>();

    /**
     * lockDevice moves through LOCKING, then WAITING_FOR_JOB_TO_COMPLETE if a job is running,
     * RETRIEVING_INFO and COMPLETING_TRANSACTION when a session exists, and ends in LOCKED, or in
     * UNLOCKED if the lock is given up; unlockDevice sets UNLOCKED directly.
     */
    public enum LockState {
        COMPLETING_TRANSACTION,
        LOCKED,
        LOCKING,
        RETRIEVING_INFO,
        UNLOCKED,
        WAITING_FOR_JOB_TO_COMPLETE
    }

    /**
     * Starts LOCKED with a progress that has no credit, so hasCreditToStartJob is false until a
     * session begins; the platform's job listener is wired to updateSessionProgress so every job
     * update is checked against credit.
     */
    private TrackingController() {
        setInitialState();
        sessionProgress.set(new SessionProgress(null, false, 0));
        getPlatform().setJobListener(this::updateSessionProgress);
    }

    /**
     * Synchronized so two first callers cannot each build an instance and register two job
     * listeners.
     */
    public static synchronized TrackingController getInstance() {
        if (instance == null) {
            instance = new TrackingController();
        }

        return instance;
    }

    /**
     * unlockDevice leaves isUnlockInProgress set on success, so further unlock requests are
     * refused until this is called.
     */
    public void completeUnlock() {
        isUnlockInProgress.compareAndSet(true, false);
    }

    public boolean isUnlockInProgress() {
        return isUnlockInProgress.get();
    }

    public boolean isLockInProgress() {
        return isLockInProgress.get();
    }

    public LockState getLockState() {
        return lockState.get();
    }

    /**
     * Also false while no function has been applied, since instanceof is false for null.
     */
    public boolean isInIntegratedScanningMode() {
        return deviceFunction instanceof IntegratedScanFunction;
    }

    public SessionProgress getSessionProgress() {
        return sessionProgress.get();
    }

    public void zeroStopJob(JobType jobType) {
        deviceFunction.zeroStopJob(jobType);
    }

    /**
     * Returns true only if at least one function is permitted, in which case it also creates the
     * session, its starting credit and the persisted transaction; a false return leaves any
     * earlier session in place but still applies the all-off permissions.
     */
    public boolean shouldEnableDevice(UserDetails loggedInUser, DeviceTransactionDetails txnDetails, DeviceFunction newFunction) {
        if (loggedInUser == null || txnDetails == null) {
            logger.error("Missing user ({}) or transaction ({}) details", loggedInUser, txnDetails);
            return false;
        }

        SystemConfig systemConfig = SystemConfig.getInstance();
        boolean isDeviceTrackingCopyingEnabled = systemConfig.isFunctionCopier();
        boolean canCopyOrPrint = newFunction.canCopy() || newFunction.canPrint();
        // Copy prices are fetched only when copier tracking is on and the function can copy or
        // print; otherwise the empty map makes every copy cost zero, because the minimum of an
        // empty map is 0.
        Map<PriceLine, Double> priceLineCosts = isDeviceTrackingCopyingEnabled && canCopyOrPrint ? getCopyCosts(loggedInUser.username) : Collections.emptyMap();
        FunctionDetails<ScanCostModel> scanOptions = canScan(loggedInUser.username, txnDetails, newFunction);
        FunctionDetails<FaxCostModel> faxOptions = canFax(loggedInUser.username, txnDetails, newFunction);
        boolean enableCopying = canCopy(loggedInUser, txnDetails, newFunction, priceLineCosts);
        boolean enablePrinting = canPrint(txnDetails, newFunction, priceLineCosts);
        boolean enableScanning = scanOptions.permitted;
        boolean enableFaxing = faxOptions.permitted;

        // Applied before the early return so the global flags and the current function also
        // reflect a refusal.
        setFunctionAndPermissions(newFunction, enableCopying, enableScanning, enableFaxing, enablePrinting);

        //If the user isn't allowed to do anything on the device, don't start a session.
        if (!enableCopying && !enableScanning && !enableFaxing && !enablePrinting) {
            return false;
        }

        logger.debug("Initialising device session");
        UserDeviceSession userDeviceSession = new UserDeviceSession(txnDetails,
                priceLineCosts,
                scanOptions.costModel,
                faxOptions.costModel);
        // Set before credit is computed; with no job, the starting credit equals the transaction's
        // available credit (or -1 when that is negative).
        deviceSession.set(userDeviceSession);
        CreditRemaining creditRemaining = getCreditRemaining(txnDetails, userDeviceSession.priceLineCosts,
                userDeviceSession.scanCostModel, userDeviceSession.faxCostModel, null, 0);
        sessionProgress.set(new SessionProgress(creditRemaining, false, 0));

        // Written so that processIncompleteTransactionIfRequired can finish the transaction if the
        // session is never completed normally.
        TransactionPersister.write(txnDetails);
        return true;
    }

    public void setFunctionAndPermissions(DeviceFunction newFunction, boolean enableCopying, boolean enableScanning, boolean enableFaxing, boolean enablePrinting) {
        deviceFunction = newFunction;

        ClientGlobal global = ClientGlobal.getInstance();
        global.setCopyingPermitted(enableCopying);
        global.setPrintingPermitted(enablePrinting);
        global.setScanningPermitted(enableScanning);
        global.setFaxingPermitted(enableFaxing);
    }

    /**
     * When the function can copy, the device has a copier and copier tracking is on, the user's
     * canCopy flag decides, narrowed by credit for a restricted transaction; if tracking is off,
     * copying is allowed whenever supported, regardless of the user's flag.
     */
    private boolean canCopy(UserDetails loggedInUser, DeviceTransactionDetails txnDetails, DeviceFunction newFunction, Map<PriceLine, Double> priceLineCosts) {
        SystemConfig systemConfig = SystemConfig.getInstance();
        boolean isDeviceTrackingCopyingEnabled = systemConfig.isFunctionCopier();
        boolean deviceSupportsTrackedCopyingFunction = newFunction.canCopy() && Controller.getInstance().getPlatform().getFunctions().hasCopier();
        boolean enableCopying;

        if (deviceSupportsTrackedCopyingFunction && isDeviceTrackingCopyingEnabled) {
            //If the user shouldn't be allowed to make copies, disable the copier button
            enableCopying = loggedInUser.canCopy;

            if (enableCopying && txnDetails.isRestricted()) {
                // No job is passed, so job cost is 0 and the check is against the transaction's
                // whole available credit.
                enableCopying = getCreditRemaining(txnDetails, priceLineCosts, null, null, null, 0).hasCreditForMoreCopying();

                if (enableCopying) {
                    // May clear the user's canColorCopy as a side effect; it runs only when
                    // copying remains enabled.
                    preventColorCopyingIfNecessary(loggedInUser, txnDetails, priceLineCosts);
                }
            }
        } else {
            enableCopying = deviceSupportsTrackedCopyingFunction;
        }

        logger.debug("Copy: tracked={}, available={}, permitted={}",
                isDeviceTrackingCopyingEnabled, deviceSupportsTrackedCopyingFunction, enableCopying);

        return enableCopying;
    }

    /**
     * The cost model is fetched only when scanning is both tracked and supported, and the credit
     * check applies only to a restricted transaction; an unrestricted or untracked scan is
     * permitted whenever the device supports it.
     */
    private FunctionDetails<ScanCostModel> canScan(String username, DeviceTransactionDetails txnDetails, DeviceFunction newFunction) {
        SystemConfig systemConfig = SystemConfig.getInstance();
        boolean isDeviceTrackingScanningEnabled = systemConfig.isFunctionScanner();
        boolean deviceSupportsScanner = newFunction.canScan() && Controller.getInstance().getPlatform().getFunctions().hasScanner();
        ScanCostModel scanCostModel = isDeviceTrackingScanningEnabled && deviceSupportsScanner ? getScanCostModel(username) : null;
        boolean enableScanning = deviceSupportsScanner && isDeviceTrackingScanningEnabled && txnDetails.isRestricted() ?
                getCreditRemaining(txnDetails, null, scanCostModel, null, null, 0).hasCreditForMoreScanning() :
                deviceSupportsScanner;

        logger.debug("Scan: tracked={}, available={}, permitted={}",
                isDeviceTrackingScanningEnabled, deviceSupportsScanner, enableScanning);

        return new FunctionDetails<>(enableScanning, scanCostModel);
    }

    /**
     * Same rules as canScan, using the fax configuration, the device's fax support and the fax
     * cost model.
     */
    private FunctionDetails<FaxCostModel> canFax(String username, DeviceTransactionDetails txnDetails, DeviceFunction newFunction) {
        SystemConfig systemConfig = SystemConfig.getInstance();
        boolean isDeviceTrackingFaxingEnabled = systemConfig.isFunctionFax();
        boolean deviceSupportsFaxing = newFunction.canFax() && Controller.getInstance().getPlatform().getFunctions().hasFax();
        FaxCostModel faxCostModel = isDeviceTrackingFaxingEnabled && deviceSupportsFaxing ? getFaxCostModel(username) : null;
        boolean enableFaxing = deviceSupportsFaxing && isDeviceTrackingFaxingEnabled && txnDetails.isRestricted() ?
                getCreditRemaining(txnDetails, null, null, faxCostModel, null, 0).hasCreditForMoreFaxing() :
                deviceSupportsFaxing;

        logger.debug("Fax: tracked={}, available={}, permitted={}",
                isDeviceTrackingFaxingEnabled, deviceSupportsFaxing, enableFaxing);

        return new FunctionDetails<>(enableFaxing, faxCostModel);
    }

    /**
     * Depends only on the function's canPrint, not on the device's function list or tracking
     * settings; a restricted transaction is checked against copy credit, using the same copy price
     * map.
     */
    private boolean canPrint(DeviceTransactionDetails txnDetails, DeviceFunction newFunction, Map<PriceLine, Double> priceLineCosts) {
        boolean deviceSupportsPrinting = newFunction.canPrint();
        boolean enablePrinting = deviceSupportsPrinting && txnDetails.isRestricted() ?
                getCreditRemaining(txnDetails, priceLineCosts, null, null, null, 0).hasCreditForMoreCopying() :
                deviceSupportsPrinting;

        logger.debug("Print: permitted={}", enablePrinting);

        return enablePrinting;
    }

    /**
     * Can only take colour copying away, never grant it. Example: available credit 1.00 and a
     * reference colour copy cost of 1.50 make notEnoughCredit true, so canColorCopy becomes false.
     */
    private void preventColorCopyingIfNecessary(UserDetails loggedInUser, DeviceTransactionDetails txnDetails, Map<PriceLine, Double> priceLineCosts) {
        if (!loggedInUser.canColorCopy) {
            return;
        }

        logger.debug("Check if user can afford color copying");
        double colorCopyCost = getReferenceColorCopyCost(loggedInUser.username, priceLineCosts);

        if (notEnoughCredit(txnDetails.availableCredit, colorCopyCost)) {
            logger.debug("User cannot afford color copying (credit={}, cost={}), disabling...",
                    txnDetails.availableCredit, colorCopyCost);
            loggedInUser.canColorCopy = false;
        }
    }

    /**
     * Prices one colour page at the configured reference paper size and duplex setting, taken from
     * the fetched price map when present, otherwise asked from the server.
     */
    private double getReferenceColorCopyCost(String username, Map<PriceLine, Double> priceLineCosts) {
        DeviceSpecificConfig config = Controller.getInstance().getDeviceSpecificConfig();
        String paperSize = config.getLimitReferencePaperSize();
        boolean duplex = config.isLimitReferenceDuplex();
        boolean grayscale = false;

        CopyCostCalculator calculator = new CopyCostCalculator(username, priceLineCosts);

        return calculator.getCost(paperSize, duplex, grayscale);
    }

    /**
     * Shown only when configured, when the current function has tracking on, and for a guest only
     * if that guest can select an account.
     */
    public boolean isShowAccountConfirmation() {
        SystemConfig systemConfig = SystemConfig.getInstance();
        ClientGlobal global = ClientGlobal.getInstance();

        return systemConfig.isShowAccountConfirmation() &&
                isTrackingEnabled() &&
                (!global.isLoggedInAsGuest() || global.getLoggedInUserDetails().canSelectAccount());
    }

    /**
     * False before any function has been applied.
     */
    private boolean isTrackingEnabled() {
        return deviceFunction != null && isTrackingEnabled(deviceFunction);
    }

    /**
     * Printing has no term of its own here; only copy, fax and scan tracking are considered.
     */
    public boolean isTrackingEnabled(DeviceFunction function) {
        SystemConfig systemConfig = SystemConfig.getInstance();

        return (function.canCopy() && systemConfig.isFunctionCopier()) ||
                (function.canFax() && systemConfig.isFunctionFax()) ||
                (function.canScan() && systemConfig.isFunctionScanner());
    }

    public void setDeviceSessionView(DeviceSessionView deviceSessionView) {
        logger.debug("Setting device session view: {}", deviceSessionView);
        this.deviceSessionView.set(deviceSessionView);
    }

    /**
     * compareAndSet means a view can clear only itself, so a stale view closing late does not
     * remove a newer one.
     */
    public void clearDeviceSessionView(DeviceSessionView deviceSessionView) {
        if (this.deviceSessionView.compareAndSet(deviceSessionView, null)) {
            logger.debug("Device session view cleared");
        } else {
            logger.debug("Device session view not cleared - unexpected view {}", deviceSessionView);
        }
    }

    /**
     * Job listener callback; its return tells the platform whether the job may continue, and it
     * returns false when there is no session.
     */
    private boolean updateSessionProgress(JobType jobType, JobDetails jobDetails) {
        UserDeviceSession userDeviceSession = deviceSession.get();

        if (userDeviceSession == null) {
            logger.warn("{} happening when there is no device session", jobType);
            return false;
        }

        // For copy jobs with a positive offset, the extra cost is offset pages times the cheapest
        // price seen in the job and is taken off available credit only in the overrun test.
        // Example: credit 5.00, job 4.90, offset 2 at 0.10 gives 4.80 < 4.90, an overrun.
        int copyRunoverOffset = Controller.getInstance().getDeviceSpecificConfig().getCopyRunoverOffset();
        CreditRemaining creditRemaining = jobType == JobType.COPY && copyRunoverOffset > 0 ?
                getCreditRemaining(userDeviceSession.txnDetails, userDeviceSession.priceLineCosts,
                        userDeviceSession.scanCostModel, userDeviceSession.faxCostModel, jobDetails, copyRunoverOffset) : //Include copy offset cost allowance
                getCreditRemaining(userDeviceSession.txnDetails, userDeviceSession.priceLineCosts,
                        userDeviceSession.scanCostModel, userDeviceSession.faxCostModel, jobDetails, 0);
        logger.debug("Credit remaining={}", creditRemaining);
        // Passes true so a scan may run one page past credit; hasCreditToStartJob passes false and
        // gets no such allowance.
        boolean currentJobOutOfCredit = !userHasCreditForJob(creditRemaining, jobType, true);
        SessionProgress sessionProgress = new SessionProgress(creditRemaining, currentJobOutOfCredit,
                JobDetails.getTotalPages(jobDetails));
        // Published before the view is told, so a view reading getSessionProgress in updateSession
        // sees this update.
        this.sessionProgress.set(sessionProgress);

        DeviceSessionView view = deviceSessionView.get();

        if (view != null) {
            logger.debug("Notifying view of session progress update");
            view.updateSession();
        }

        return !currentJobOutOfCredit;
    }

    public void setDeviceLockingView(DeviceLockingView deviceLockingView) {
        logger.debug("Setting device locking view: {}", deviceLockingView);
        this.deviceLockingView.set(deviceLockingView);
    }

    public void clearDeviceLockingView(DeviceLockingView deviceLockingView) {
        if (this.deviceLockingView.compareAndSet(deviceLockingView, null)) {
            logger.debug("Device locking view cleared");
        } else {
            logger.debug("Device locking view not cleared - unexpected view {}", deviceLockingView);
        }
    }

    /**
     * Blocks the caller while jobs finish and while a lock retry is pending.
     */
    public LockResult lockDevice() {
        // Only the caller that flips the flag proceeds; concurrent callers get
        // LOCK_ALREADY_IN_PROGRESS without waiting.
        if (!isLockInProgress.compareAndSet(false, true)) {
            logger.debug("Lock already in progress");
            return LockResult.LOCK_ALREADY_IN_PROGRESS;
        }

        logger.debug("Completing device session");
        Controller controller = Controller.getInstance();

        // During a restart this is null, so the job wait, monitoring end and transaction
        // completion are all skipped.
        UserDeviceSession userDeviceSession = getUserDeviceSession();
        setLockStateAndNotifyView(LockState.LOCKING);

        if (userDeviceSession != null) {
            if (deviceFunction.isJobInProgress()) {
                setLockStateAndNotifyView(LockState.WAITING_FOR_JOB_TO_COMPLETE);

                logger.debug("Waiting for job to complete.");

                // Polls once a second with no time limit until the function reports no running
                // job.
                while (deviceFunction.isJobInProgress()) {
                    Controller.sleep(1000);
                }

                logger.debug("Job completed");
            }

            setLockStateAndNotifyView(LockState.RETRIEVING_INFO);
        }

        Platform platform = getPlatform();

        // On a given-up lock every flag is reset, including logoutWhenLocked, so a requested
        // logout is dropped rather than run while unlocked.
        if (!lockDevice(platform)) {
            setLockStateAndNotifyView(LockState.UNLOCKED);
            isLockInProgress.set(false);
            logoutWhenLocked.set(false);
            return LockResult.LOCK_ABORTED;
        }

        controller.foregroundRequired();

        // Monitoring is ended only when a session exists; its job is what gets charged.
        JobDetails job = userDeviceSession != null ? platform.endDeviceMonitoring() : null;

        try {
            if (job != null) {
                if (controller.isRestarting()) {
                    logger.debug("Restart in progress, discarding job");
                } else {
                    setLockStateAndNotifyView(LockState.COMPLETING_TRANSACTION);

                    completeDeviceTransaction(userDeviceSession.txnDetails, job);
                }
            }
        } finally {
            // Runs even if completing the transaction throws, so the state still reaches LOCKED
            // and the session is cleared; the exception then propagates and the logout below is
            // skipped.
            setLockStateAndNotifyView(LockState.LOCKED);
            isLockInProgress.set(false);
            deviceSession.set(null);
        }

        logger.debug("Completed device session");

        // Any logout requested while unlocked happens only now, after the lock has finished.
        logoutIfRequired();

        return LockResult.LOCK_COMPLETED;
    }

    /**
     * Treats a restart as having no session so nothing is charged during it.
     */
    private UserDeviceSession getUserDeviceSession() {
        if (Controller.getInstance().isRestarting()) {
            logger.debug("Restart in progress, discarding device session");
            return null;
        }

        return deviceSession.get();
    }

    /**
     * Ignored while a logout is already running; if the device is already locked the logout
     * happens at once, otherwise it is deferred to the end of lockDevice.
     */
    public void logoutWhenLocked() {
        if (!Controller.getInstance().isLogoutInProgress()) {
            logoutWhenLocked.set(true);

            if (LockState.LOCKED.equals(getLockState())) {
                logoutIfRequired();
            }
        }
    }

    private void logoutIfRequired() {
        // compareAndSet makes the logout happen once even if this and lockDevice reach it
        // together.
        if (logoutWhenLocked.compareAndSet(true, false)) {
            logger.debug("Logging out user after lock");

            Controller.getInstance().logoutUser();
        }
    }

    /**
     * Ends the wait loop in lockDevice(Platform); unless an abort was also requested or the device
     * locked meanwhile, the lock is then retried.
     */
    public void clearLockRetryWait() {
        logger.debug("Clearing lock retry wait");

        waitForLockRetry.set(false);
    }

    /**
     * The abort flag is set before the wait is cleared, so the waiting loop sees the abort as soon
     * as it exits.
     */
    public void abortLockRetry() {
        logger.debug("Setting abort lock retry to true");

        abortLockRetry.set(true);
        clearLockRetryWait();
    }

    public boolean canCancelLockRetry() {
        return !Controller.getInstance().isRestarting();
    }

    /**
     * Recursive: each failed attempt waits for the view and then either succeeds, gives up or
     * calls itself again, so every retry adds a stack frame; without a registered locking view a
     * failure returns false immediately.
     */
    private boolean lockDevice(Platform platform) {
        logger.debug("Attempting to lock device");
        Platform.LockResult lockResult = platform.lockDevice();

        if (!lockResult.isLocked()) {
            logger.debug("Lock failed, waiting to retry");
            waitForLockRetry.set(true);

            if (!notifyViewOfLockRetryWaitStarted()) {
                logger.debug("Not attempting lock retry as no view is registered");
                return false;
            }

            // Leaves when the view clears the wait or the device becomes locked by other means,
            // checking every half second.
            while (waitForLockRetry.get() && !platform.isDeviceLocked()) {
                Controller.sleep(500);
            }

            logger.debug("Completed waiting");
            notifyViewOfLockRetryWaitCompleted();
            waitForLockRetry.set(false);

            // The abort flag is consumed here whatever the outcome, so an abort cannot carry over
            // to a later lock.
            boolean abortedRetry = abortLockRetry.compareAndSet(true, false);

            // A device that locked while waiting counts as success even if an abort was requested.
            if (platform.isDeviceLocked()) {
                logger.debug("Not attempting lock retry. Device is already locked");
                return true;
            } else if (abortedRetry) {
                logger.debug("Aborting lock retry");
                return false;
            } else {
                logger.debug("Retrying lock");

                // The failed result's callback is invoked before the next attempt starts.
                lockResult.invokeCallback();

                return lockDevice(platform);
            }
        } else {
            logger.debug("Device locked");

            return true;
        }
    }

    private boolean notifyViewOfLockRetryWaitStarted() {
        DeviceLockingView view = deviceLockingView.get();

        if (view != null) {
            view.onLockRetryWaitStarted();

            return true;
        } else {
            logger.debug("No view registered - cannot notify view of retry lock wait started");
            return false;
        }
    }

    private void notifyViewOfLockRetryWaitCompleted() {
        DeviceLockingView view = deviceLockingView.get();

        if (view != null) {
            view.onLockRetryWaitCompleted();
        } else {
            logger.debug("No view registered - cannot notify view of retry lock wait completed");
        }
    }

    /**
     * The state is stored before the view is called, so a view reading getLockState sees the new
     * value.
     */
    private void setLockStateAndNotifyView(LockState lockState) {
        this.lockState.set(lockState);

        DeviceLockingView view = deviceLockingView.get();

        if (view != null) {
            view.onLockStateChanged(lockState);
        } else {
            logger.debug("No view registered - cannot notify view of lock state change to {}", lockState);
        }
    }

    /**
     * Refused when no user is logged in or a logout is running; monitoring begins before the
     * platform unlocks, and the UNLOCKED state is set without notifying the locking view.
     */
    public synchronized void unlockDevice() {
        if (isUnlockInProgress.compareAndSet(false, true)) {
            if (!ClientGlobal.getInstance().isUserLoggedIn() ||
                    Controller.getInstance().isLogoutInProgress()) {
                logger.error("Cannot unlock device as no user is logged in or logout is in progress");
                isUnlockInProgress.set(false);
                return;
            }

            Platform platform = getPlatform();
            platform.beginDeviceMonitoring();
            platform.unlockDevice();
            lockState.set(LockState.UNLOCKED);
        } else {
            logger.error("Cannot unlock device as unlock is already in progress");
        }
    }

    /**
     * Leaves the session, the retry flags and the current function untouched.
     */
    public void setInitialState() {
        lockState.set(LockState.LOCKED);
        isUnlockInProgress.set(false);
        isLockInProgress.set(false);
        logoutWhenLocked.set(false);
    }

    /**
     * A permitted job type with tracking off always passes; a job type not permitted always fails.
     * Printing is judged by copier tracking and copy credit, and only scanning can use the
     * one-page overrun.
     */
    private boolean userHasCreditForJob(CreditRemaining creditRemaining, JobType job, boolean includeOffsetCost) {
        ClientGlobal global = ClientGlobal.getInstance();
        SystemConfig systemConfig = SystemConfig.getInstance();

        //If tracking is disabled for a permitted job don't show the credit remaining
        if (job == JobType.COPY && global.isCopyingPermitted()) {
            return !systemConfig.isFunctionCopier() || creditRemaining.hasCreditForMoreCopying();
        } else if (job == JobType.SCAN && global.isScanningPermitted()) {
            return !systemConfig.isFunctionScanner() ||
                    creditRemaining.hasCreditForMoreScanning() ||
                    (includeOffsetCost && shouldAllowOnePageOverrun(creditRemaining));
        } else if (job == JobType.FAX && global.isFaxingPermitted()) {
            return !systemConfig.isFunctionFax() || creditRemaining.hasCreditForMoreFaxing();
        } else if (job == JobType.PRINT && global.isPrintingPermitted()) {
            return !systemConfig.isFunctionCopier() || creditRemaining.hasCreditForMoreCopying();
        }

        //The job type is not permitted
        return false;
    }

    /**
     * One extra page is allowed only if the function allows it, the transaction is valid and the
     * job has not already gone over its cost.
     */
    private boolean shouldAllowOnePageOverrun(CreditRemaining creditRemaining) {
        boolean allowOnePageOverrun = deviceFunction.shouldAllowOnePageOverrun() &&
                creditRemaining.hasValidTransaction() &&
                !creditRemaining.isCostOverrun();

        if (allowOnePageOverrun) {
            logger.debug("Allowing one page overrun");
        }

        return allowOnePageOverrun;
    }

    /**
     * Charges the jobs so far without ending the session; the finally block restarts monitoring
     * even when completion throws, so later jobs are still tracked.
     */
    public void completeCurrentDeviceTransaction(boolean startNextDeviceSession) {
        UserDeviceSession userDeviceSession = getUserDeviceSession();

        if (userDeviceSession == null) {
            logger.warn("session is null, unable to complete transaction");
            return;
        }

        Platform platform = getPlatform();

        try {
            JobDetails job = platform.endDeviceMonitoring();

            if (job != null) {
                if (Controller.getInstance().isRestarting()) {
                    logger.warn("Restart in progress, discarding job");
                } else {
                    completeDeviceTransaction(userDeviceSession.txnDetails, job);
                }
            } else {
                logger.warn("job is null, unable to complete transaction");
            }
        } finally {
            if (startNextDeviceSession) {
                //Restart monitoring for the next transaction
                platform.beginDeviceMonitoring();
            }
        }
    }

    /**
     * If the server rejects the transaction with a TransactionException, a new one is begun with
     * the same user, account, comment and invoiced flag and the job is sent again; a second
     * failure propagates and the persisted transaction is kept.
     */
    private void completeDeviceTransaction(DeviceTransactionDetails txnDetails, JobDetails jobDetails) {
        // The transaction text is passed through redactEmail before logging so email addresses are
        // not written to the log.
        logger.debug("Completing device transaction. Txn: {}, Job: {}", Redact.redactEmail(txnDetails.toString()), jobDetails);
        if (JobDetails.isEmpty(jobDetails)) {
            logger.info("No pages were copied/scanned/faxed in session.");
        } else {
            int numPagesCopies = jobDetails.getNumPagesCopies();
            int numPagesScans = jobDetails.getNumPagesScans();
            int numPagesFaxes = jobDetails.getNumPagesFaxes();
            logger.info("Sending job details to server: {} copies, {} scans, {} faxes", numPagesCopies, numPagesScans, numPagesFaxes);
        }

        try {
            completeDeviceTransaction(txnDetails.transactionId, jobDetails, txnDetails.comment, txnDetails.invoiced);
        } catch (TransactionException e) {
            logger.debug("Server reported unknown escrow transaction - restarting transaction");

            txnDetails = beginDeviceTransaction(txnDetails.username, txnDetails.sharedAccountId,
                    txnDetails.comment, txnDetails.invoiced);
            completeDeviceTransaction(txnDetails.transactionId, jobDetails, txnDetails.comment, txnDetails.invoiced);
        }

        // Deleted only after the server has accepted the job, and the platform job is completed
        // after that.
        TransactionPersister.delete();
        getPlatform().completeJob();
    }

    /**
     * Network errors are rethrown with the persisted transaction kept for a later try; any other
     * connection failure is logged and the transaction discarded so it is not retried forever.
     */
    public void processIncompleteTransactionIfRequired() {
        DeviceTransactionDetails txnDetails = TransactionPersister.read();

        if (txnDetails == null) {
            return;
        }

        logger.debug("Incomplete transaction found");

        try {
            completeDeviceTransaction(txnDetails, getPlatform().getIncompleteJob());
        } catch (ConnectionException e) {
            if (e.isNetworkError()) {
                throw e;
            }

            logger.error("Failed to complete incomplete transaction", e);
            TransactionPersister.delete();
        }
    }

    private Platform getPlatform() {
        return Controller.getInstance().getPlatform();
    }

    /**
     * Copies of the list are iterated so adding entries does not disturb iteration. Example: sizes
     * A4 and A3 give 2 simplex colour lines, then 2 duplex colour lines for 4, then a grayscale
     * twin of each for 8; n sizes always give 4n lines.
     */
    private static Collection<PriceLine> buildPriceLineCombinations(Collection<String> paperSizes) {
        List<PriceLine> priceLineCombinations = new ArrayList<>();

        //Add simplex color lines for all paper sizes
        for (String paperSize : paperSizes) {
            priceLineCombinations.add(new PriceLine(paperSize, false, false));
        }

        //Add duplex variants of each line
        for (PriceLine priceLine : new ArrayList<>(priceLineCombinations)) {
            priceLineCombinations.add(new PriceLine(priceLine.getPaperSize(), true, priceLine.isGrayscale()));
        }

        //Add grayscale variants of each line
        for (PriceLine priceLine : new ArrayList<>(priceLineCombinations)) {
            priceLineCombinations.add(new PriceLine(priceLine.getPaperSize(), priceLine.isDuplex(), true));
        }

        return priceLineCombinations;
    }

    /**
     * Pairs a permission with the cost model fetched for it, which is null when the function is
     * untracked or unsupported.
     */
    private class FunctionDetails<T> {
        final boolean permitted;
        final T costModel;

        FunctionDetails(boolean permitted, T costModel) {
            this.permitted = permitted;
            this.costModel = costModel;
        }
    }

    /**
     * Registering a locking view is what enables lock retries; it is told of each state change and
     * of the start and end of each retry wait.
     */
    public interface DeviceLockingView {
        void onLockStateChanged(LockState lockState);
        void onLockRetryWaitStarted();
        void onLockRetryWaitCompleted();
    }

    public interface DeviceSessionView {
        void updateSession();
    }

    /**
     * balance is taken once at construction and is 0.0 when there is no credit information, as
     * before any session begins.
     */
    public class SessionProgress {
        @Nullable
        private final CreditRemaining creditRemaining;
        private final double balance;
        private final boolean currentJobOutOfCredit;
        private final int totalPages;

        SessionProgress(@Nullable CreditRemaining creditRemaining, boolean currentJobOutOfCredit, int totalPages) {
            this.creditRemaining = creditRemaining;
            this.balance = creditRemaining != null ? creditRemaining.getBalance() : 0.0;
            this.currentJobOutOfCredit = currentJobOutOfCredit;
            this.totalPages = totalPages;
        }

        public double getBalance() {
            return balance;
        }

        public boolean isCurrentJobOutOfCredit() {
            return currentJobOutOfCredit;
        }

        /**
         * False until a session has produced credit information; no one-page overrun is granted
         * when starting a job.
         */
        public boolean hasCreditToStartJob(JobType jobType) {
            return creditRemaining != null && userHasCreditForJob(creditRemaining, jobType, false);
        }

        public int getTotalPages() {
            return totalPages;
        }
    }

    //Utility method to add a little clarity
    static boolean notEnoughCredit(double credit, double cost) {
        return CostComparator.isLessThan(credit, cost);
    }

    /**
     * With no job, cost and offset are 0. Example: balance 10.00, available credit 5.00, a job of
     * 2 pages at 0.50: balance remaining 9.00, credit remaining 4.00, no overrun. A negative
     * available credit is reported as -1 and never as an overrun.
     */
    private static CreditRemaining getCreditRemaining(DeviceTransactionDetails txnDetails,
                                               @Nullable Map<PriceLine, Double> costs,
                                               @Nullable ScanCostModel scanCostModel,
                                               @Nullable FaxCostModel faxCostModel,
                                               @Nullable JobDetails jobDetails,
                                               int copyOffsetAllowance) {
        // A failed transaction yields the invalid-transaction response, which
        // shouldAllowOnePageOverrun uses to refuse an overrun.
        if (!txnDetails.isSuccess()) {
            return CreditRemaining.createInvalidTransactionResponse();
        }

        //Base transaction costs
        double balance = txnDetails.balance;
        double availableCredit = txnDetails.availableCredit;

        //Add costs associated with the job
        double jobCost = jobDetails == null ? 0 : calculateJobCost(costs, scanCostModel, faxCostModel, jobDetails);
        double copyOffsetCost = jobDetails == null ? 0 : calculateOffsetCost(costs, copyOffsetAllowance, jobDetails);

        // Clamped so a negative offset never adds to the credit available to the overrun test.
        if (copyOffsetCost < 0) {
            copyOffsetCost = 0;
        }

        // Per-page figures: the cheapest copy price line, and one page of scanning and faxing,
        // each 0 when its price source is absent.
        double minimumPageCopyCost = costs == null ? 0 : getMinimumPageCopyCost(costs);
        double scanCostPerPage = scanCostModel == null ? 0 : scanCostModel.calculateCost(1);
        double faxCostPerPage = faxCostModel == null ? 0 : faxCostModel.calculateCost(1);

        double balanceRemaining = balance - jobCost;
        double creditRemaining;
        boolean isCostOverrun;

        if (availableCredit < 0) {
            creditRemaining = -1;
            isCostOverrun = false;
        } else {
            isCostOverrun = notEnoughCredit(availableCredit - copyOffsetCost, jobCost);
            // Floored at 0, so a job costing more than the credit shows 0 remaining, not a
            // negative amount.
            creditRemaining = Math.max(0, availableCredit - jobCost);
        }

        return new CreditRemaining(true, balanceRemaining, creditRemaining, minimumPageCopyCost, scanCostPerPage, faxCostPerPage, isCostOverrun);
    }

    /**
     * Returns 0 for an empty map; otherwise the cheapest price among all lines.
     */
    private static double getMinimumPageCopyCost(Map<PriceLine, Double> costs) {
        if (costs.isEmpty()) {
            return 0;
        }

        double minimumPageCopyCost = Double.MAX_VALUE;

        for (Double cost : costs.values()) {
            minimumPageCopyCost = Math.min(minimumPageCopyCost, cost);
        }

        return minimumPageCopyCost;
    }

    /**
     * Uses the cheapest price among the job's copy lines; a line with no known price sets the
     * global minimum, and a price of 0 counts as not picked, so a later line replaces it. Example:
     * lines at 0.20 and 0.10 with offset 3 give 0.30; null costs or no copies give 0.
     */
    static double calculateOffsetCost(Map<PriceLine, Double> costs, int offsetPages, JobDetails jobDetails) {
        double copyOffsetCost = 0;

        if (costs != null) {
            //Zero means no cost has been picked yet
            double offsetPageCost = 0;

            for (CopyDetails copy : jobDetails.getCopies()) {
                PriceLine copyPriceLine = copy.getPriceLine();
                Double cost = costs.get(copyPriceLine);
                if (cost == null) {
                    offsetPageCost = getMinimumPageCopyCost(costs);
                    logger.warn("Unknown cost for: {}, using minimum cost: {}", copyPriceLine, offsetPageCost);
                    continue;
                }

                if (offsetPageCost > cost || offsetPageCost == 0) {
                    offsetPageCost = cost;
                }
            }

            copyOffsetCost += offsetPageCost * offsetPages;
        }

        return copyOffsetCost;
    }

    /**
     * Copy pages are priced by their line, or by the cheapest known line if theirs is missing;
     * scans and faxes are priced by their models when present. Example: 3 pages at 0.10 plus 2
     * pages of an unknown line with a 0.05 minimum gives 0.40.
     */
    static double calculateJobCost(Map<PriceLine, Double> costs, @Nullable ScanCostModel scanCostModel, @Nullable FaxCostModel faxCostModel, JobDetails jobDetails) {
        double jobCost = 0;

        if (costs != null) {
            for (CopyDetails copy : jobDetails.getCopies()) {
                PriceLine copyPriceLine = copy.getPriceLine();
                Double copyCost = costs.get(copyPriceLine);

                if (copyCost == null) {
                    double minimumPageCopyCost = getMinimumPageCopyCost(costs);
                    logger.warn("Unknown cost for: {}, using minimum cost: {}", copyPriceLine, minimumPageCopyCost);
                    jobCost += minimumPageCopyCost * copy.getPages();
                } else {
                    jobCost += copyCost * copy.getPages();
                }
            }
        }

        //Calculate scanning cost
        if (scanCostModel != null) {
            for (ScanJobDetails scan : jobDetails.getScans()) {
                jobCost += scanCostModel.calculateCost(scan);

                logger.debug(" cost = {} after increment {}", jobCost, scanCostModel.calculateCost(scan));
            }
        }
        //Calculate faxing cost
        if (faxCostModel != null) {
            for (FaxJobDetails fax : jobDetails.getFaxes()) {
                jobCost += faxCostModel.calculateCost(fax);

                logger.debug(" cost = {} after increment {}", jobCost, faxCostModel.calculateCost(fax));
            }
        }

        logger.debug("Job cost: {} Job: {}", jobCost, jobDetails);

        return jobCost;
    }

    /**
     * Opens a transaction on the server for the user and account and builds the details from the
     * returned map plus the given values.
     */
    public DeviceTransactionDetails beginDeviceTransaction(String username, String account, String deviceOperationFunction, Boolean wasInvoiced) {
        return DeviceTransactionDetails.fromMap(getConnection().beginDeviceTransaction(username, account),
                username, account, deviceOperationFunction, wasInvoiced);
    }

    private void completeDeviceTransaction(String transactionId, JobDetails job, String comment, Boolean invoiced) {
        getConnection().completeDeviceTransaction(transactionId, -1, job.toVectorOfVectors(), comment, invoiced);
    }

    /**
     * One server call prices every paper size, duplex and grayscale combination for the user; the
     * result map is keyed by PriceLine.
     */
    private Map<PriceLine, Double> getCopyCosts(String username) {
        Collection<PriceLine> priceLineCombinations = buildPriceLineCombinations(
                Controller.getInstance().getDeviceSpecificConfig().getSupportedPaperSizes());

        return PriceLine.fromListOfLists(getConnection().calculateCopyPageCosts(username,
                PriceLine.toVectorOfVectors(priceLineCombinations)));
    }

    private ScanCostModel getScanCostModel(String username) {
        return ScanCostModel.fromMap(getConnection().getScanCostModel(username));
    }

    private FaxCostModel getFaxCostModel(String username) {
        return FaxCostModel.fromMap(getConnection().getFaxCostModel(username));
    }

    /**
     * The server call takes grayscale before duplex, the reverse of the PriceLine constructor
     * order.
     */
    private double calculateCopyPageCost(String username, String paperSize, boolean grayscale, boolean duplex) {
        return getConnection().calculateCopyPageCost(username, paperSize, grayscale, duplex);
    }

    private ServerConnection getConnection() {
        return Controller.getInstance().getConnection();
    }

    /**
     * Prices a single copy line from the fetched map first and asks the server only when the line
     * is missing.
     */
    private class CopyCostCalculator {
        private final String username;
        private final Map<PriceLine, Double> priceLineCosts;

        CopyCostCalculator(String username, Map<PriceLine, Double> priceLineCosts) {
            this.username = username;
            this.priceLineCosts = priceLineCosts;
        }

        /**
         * Takes duplex before grayscale and swaps them when calling calculateCopyPageCost,
         * matching that method's parameter order.
         */
        private double getCost(String paperSize, boolean duplex, boolean grayscale) {
            PriceLine priceLine = new PriceLine(paperSize, duplex, grayscale);
            Double copyCost = priceLineCosts.get(priceLine);

            if (copyCost != null) {
                return copyCost;
            }

            return calculateCopyPageCost(username, paperSize, grayscale, duplex);
        }
    }
}
