/*
 * Hosts the scan flow: it loads the account's scan actions in the background, then shows either
 * the first action with details, a list of actions, or an error, swapping inner fragments in its
 * own child container. It also acts as the scan job's lifecycle view, so job events become
 * progress, prompt, error and completion screens, most of them through one reused
 * ScanProgressFragment. It registers with TrackingController for lock and session updates from
 * onCreateView until onDestroy or until the device locks. These updates go to the progress
 * fragment while a scan view is registered, and to a dialog otherwise. Pressing back at the root
 * of the child stack locks the device, and once the lock is reported the whole scan screen is
 * popped.
 */
package com.brarorex.android.scan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.account.AccountDetails;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.FragmentUtils;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.common.TopLevelContainerFragment;
import com.brarorex.android.device.DeviceLockFailedDialog;
import com.brarorex.android.tracking.JobProgressDialog;
import com.brarorex.android.tracking.JobProgressView;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.scan.PausedJobState;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanController;
import com.brarorex.device.scan.ScanJobLifecycleView;
import com.brarorex.device.tracking.TrackingController;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as view for the scan job lifecycle, device locking and session updates; many callbacks
 * arrive off the UI thread and are marshalled with runOnUiThread or runWhenInForeground.
 */
public class ScanFragment extends TopLevelContainerFragment implements ScanJobLifecycleView,
        TrackingController.DeviceLockingView, TrackingController.DeviceSessionView {
    private AccountDetails accountDetails;
    private ScanAction scanAction;
    private boolean promptForMorePages;
    /**
     * Shown while a failed lock is waiting to retry, and dismissed when the retry wait ends.
     */
    private final DeviceLockFailedDialog deviceLockFailedDialog = new DeviceLockFailedDialog();
    /**
     * Makes sure the out-of-credit message is shown at most once until startScan clears it again.
     */
    private final AtomicBoolean zeroStopNotified = new AtomicBoolean(false);
    private JobProgressDialog jobProgressDialog;
    /**
     * Only a lock requested from onBackPressed makes onDeviceLocked leave the scan screen; locks
     * from elsewhere are just logged.
     */
    private boolean lockTriggeredByBackPress = false;
    /**
     * Stops exitIntegratedScanning from popping the parent back stack a second time.
     */
    private boolean backStackPopped = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The dialog is created before the tracking registration below, because lock updates can
        // reach getJobProgressView as soon as this fragment is registered.
        jobProgressDialog = new JobProgressDialog(container, inflater);
        final View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        // Account details arrive under the AccountDetails simple class name; with no arguments the
        // account id falls back to the empty string.
        Bundle args = getArguments();
        if (args != null) {
            accountDetails = args.getParcelable(AccountDetails.class.getSimpleName());
        } else {
            accountDetails = null;
        }
        // Loads the scan actions on the shared thread pool so the network work stays off the UI
        // thread; the result decides the first inner screen.
        new GetScanActionsTask(this, getAccountId())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        registerAsTrackingObserver();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters here as well as in onDeviceLocked, so the tracking controller drops this
        // fragment even when no lock happened.
        unregisterAsTrackingObserver();
    }

    public void showFragment(InnerScanFragment fragment) {
        logger.debug("-> {}", fragment.getIdentifier());
        // Every inner fragment gets the same arguments as this container, including the account
        // details.
        fragment.setArguments(getArguments());
        runWhenInForeground(
                () -> FragmentUtils.performFragmentTransaction(R.id.viewContainer, fragment,
                        getChildFragmentManager(), fragment.shouldAddToBackStack()));
    }

    AccountDetails getAccountDetails() {
        return accountDetails;
    }

    String getAccountId() {
        // Returns an empty string when there are no account details, so the scan controller calls
        // below never get null.
        return accountDetails == null ? "" : accountDetails.getAccount().getId();
    }

    public void setScanAction(final ScanAction scanAction) {
        this.scanAction = scanAction;
        // Choosing an action also resets the more-pages prompt to that action's default, which
        // discards any earlier user choice.
        setPromptForMorePages(getDefaultScanPromptCheckboxState(scanAction));
    }

    @Override
    public void onLockStateChanged(TrackingController.LockState state) {
        // The lock state is reported off the UI thread, so all handling moves to the UI thread;
        // states not listed are ignored.
        runOnUiThread(() -> {
            logger.debug("Handling lock state change to {}", state);

            switch (state) {
                case LOCKED:
                    onDeviceLocked();
                    break;
                case WAITING_FOR_JOB_TO_COMPLETE:
                    displayLockStatus(R.string.waitingForJob);
                    break;
                case COMPLETING_TRANSACTION:
                    displayLockStatus(R.string.wait);
                    break;
                case RETRIEVING_INFO:
                    displayLockStatus(R.string.retrievingInfo);
                    break;
                case LOCKING:
                    displayLockStatus(R.string.wait);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onLockRetryWaitStarted() {
        runOnUiThread(() -> {
            logger.debug("Handling lock retry wait started");
            // The progress dialog is hidden so the lock-failed dialog does not appear on top of
            // it.
            jobProgressDialog.dismiss();
            deviceLockFailedDialog.show(getContext());
        });
    }

    @Override
    public void onLockRetryWaitCompleted() {
        runOnUiThread(() -> {
            logger.debug("Handling lock retry wait completed");
            deviceLockFailedDialog.dismiss();
        });
    }

    private void displayLockStatus(int messageId) {
        logger.debug("Updating lock status");
        getJobProgressView().displayLockStatus(messageId);
    }

    @Override
    public void updateSession() {
        // Reads the latest session progress from the tracking controller each time, instead of
        // taking it as a parameter.
        TrackingController.SessionProgress sessionProgress = TrackingController.getInstance().getSessionProgress();

        if (accountDetails != null) {
            double balance = sessionProgress.getBalance();
            // The running balance is written into the shared account details, so other screens
            // that read them see the updated value.
            accountDetails.setBalance(balance);

            logger.debug("Scan session balance: {}", balance);
        }

        // compareAndSet flips the flag from false to true for only one caller, so repeated
        // out-of-credit updates during the same job show the message once.
        if (sessionProgress.isCurrentJobOutOfCredit() &&
                zeroStopNotified.compareAndSet(false, true)) {
            logger.debug("Displaying out of credit message");
            // The app is asked to come to the foreground first, so the user can see the message.
            Controller.getInstance().foregroundRequired();
            runOnUiThread(() -> getJobProgressView().displayOutOfCredit());
        }
    }

    private JobProgressView getJobProgressView() {
        // While a scan view is registered, lock and credit messages go to the progress fragment,
        // which is shown or brought back if needed; otherwise they go to the standalone dialog.
        if (getScanController().isViewRegistered()) {
            return displayScanProgressFragment();
        }

        return jobProgressDialog;
    }

    public ScanAction getScanAction() {
        return scanAction;
    }

    void onGetScanActionsTaskStarted() {
        showProgressSpinnerScreen();
    }

    /**
     * Picks the first screen: an action that already has details goes straight to the details
     * form, a non-empty list goes to the chooser, and a null or empty result restarts with an
     * error.
     */
    void onGetScanActionTaskCompleted(List<ScanAction> scanActions,
            ScanAction firstScanActionWithDetails) {
        hideProgressSpinnerScreen();

        if (firstScanActionWithDetails != null) {
            setScanAction(firstScanActionWithDetails);
            displayScanDetails();
        } else if (scanActions != null && !scanActions.isEmpty()) {
            ScanActionsFragment scanActionsFragment = new ScanActionsFragment();
            scanActionsFragment.setScanActions(scanActions);
            showFragment(scanActionsFragment);
        } else {
            restartDueToError(null, getString(R.string.noScanActionsAvailable));
        }
    }

    boolean getDefaultScanPromptCheckboxState(ScanAction scanAction) {
        // In PMITC mode the default comes from the action's "prompt" setting, so "TRUE" or "true"
        // gives true and any other value gives false; otherwise the scan controller supplies it.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            return scanAction.getSelectedSettingValue("prompt")
                    .equalsIgnoreCase("true");
        }

        return getScanController().getDefaultScanPromptCheckboxState();
    }

    @Override
    public String getTitle() {
        return getString(R.string.scanTitle);
    }

    protected void startScan() {
        // The job is started on its own named thread, with this fragment as the lifecycle view
        // that will receive progress callbacks.
        new Thread(() -> getScanController().startScan(scanAction, getAccountId(), this),
                "start-scan-" + System.currentTimeMillis())
                .start();
        // Clears the out-of-credit flag so a new job can show the message again.
        zeroStopNotified.set(false);
    }

    protected void cancelScan() {
        new Thread(() -> getScanController().cancelScan(),
                "cancel-scan-" + System.currentTimeMillis())
                .start();
    }

    @Override
    protected boolean onBackPressed() {
        // The active inner fragment gets the first chance to consume the press.
        InnerScanFragment scanFragment = (InnerScanFragment) getActiveFragment();
        boolean activeFragmentHandledBackPress = scanFragment != null && scanFragment.onBackPressed();

        if (!activeFragmentHandledBackPress) {
            // With one entry or none on the child stack there is nothing to go back to, so back
            // means leave, which first needs the device locked.
            if (getChildFragmentManager().getBackStackEntryCount() <= 1) {
                lockTriggeredByBackPress = true;
                lockDevice();
            } else {
                getChildFragmentManager().popBackStack();
            }
        }

        // Always reports the press as handled, so the activity never runs its own default back
        // handling for this screen.
        return true;
    }

    @Override
    public void displayErrorAndShowScanDetails(String errorReason) {
        runWhenInForeground(() -> {
            // Returns to details without reloading fields, then shows the error, using a generic
            // text when the reason is null or blank.
            goBackToStartingPoint(false);
            displayErrorDialog(R.string.scanJobError,
                    StringUtils.isBlank(errorReason) ? getString(R.string.unknownError)
                            : errorReason);
        });
    }

    @Override
    public void displayPostLoginScreen() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            logger.warn("No main activity to display post-login screen");
        } else {
            activity.recreateActivity();
        }
    }

    void setPromptForMorePages(boolean promptForMorePages) {
        this.promptForMorePages = promptForMorePages;
    }

    @Override
    public boolean shouldPromptForMorePages() {
        return promptForMorePages;
    }

    @Override
    public void displayScanPrompt(PausedJobState jobState) {
        ScanPromptFragment scanPromptFragment = new ScanPromptFragment();
        scanPromptFragment.initialise(jobState);

        showFragment(scanPromptFragment);
    }

    @Override
    public void displayScanProgress() {
        displayScanProgressFragment();
    }

    @Override
    public void displayPageCount(int pageCount) {
        displayScanProgressFragment().onPageScanned(pageCount);
    }

    void displayScanDetails() {
        showFragment(new ScanDetailsFragment());
    }

    @Override
    public void displayCancelProgress() {
        displayScanProgressFragment().displayCancelProgress();
    }

    /**
     * With updateFields, the action's fields are fetched again on the thread pool before the
     * details screen is brought back; otherwise it returns at once.
     */
    private void goBackToScanDetails(boolean updateFields) {
        if (updateFields) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                scanAction.fields = getScanController()
                        .getScanActionDetails(getAccountId(), scanAction).fields;
                goBackToFragment(new ScanDetailsFragment());
            });
        } else {
            goBackToFragment(new ScanDetailsFragment());
        }
    }

    @Override
    public void goBackToStartingPoint(boolean updateFields) {
        // The new instance is used only for its identifier, which is the tag used to look up the
        // existing details fragment.
        ScanDetailsFragment detailsFragment = new ScanDetailsFragment();
        Fragment fragmentFromBackStack = getChildFragmentManager()
                .findFragmentByTag(detailsFragment.getIdentifier());
        // If no details screen was ever shown, the start of the flow is the action list instead.
        if (fragmentFromBackStack != null) {
            goBackToScanDetails(updateFields);
        } else {
            goBackToFragment(new ScanActionsFragment());
        }
    }

    @Override
    public void displayErrorPreventingScanStart(String error) {
        displayErrorDialog(R.string.unableToStartScanTitle, error);
    }

    @Override
    public void displayNoManualOptionsToPauseScan() {
        displayErrorDialog(R.string.unableToStartScanTitle,
                getString(R.string.cannotDetectPaperSizeNoManualSizes));
    }

    private void displayErrorDialog(int titleId, String message) {
        runOnUiThread(
                () -> new PaperCutAlertDialogBuilder(getContext())
                        .showAutoDismissDialog(titleId, message));
    }

    @Override
    public void displayInsufficientCreditToStartScan() {
        String error = getString(R.string.outOfCredit);
        displayErrorPreventingScanStart(error);
    }

    @Override
    public void displayUploadProgress() {
        displayScanProgressFragment().displayUploadProgress();
    }

    @Override
    public void displayScanComplete() {
        displayScanProgressFragment().displayScanComplete();
    }

    @Override
    public void focusOnField(String scanFieldIdentifier) {
        runWhenInForeground(() -> {
            goBackToStartingPoint(false);

            // Looks up the details fragment that goBackToStartingPoint has just brought back, and
            // does nothing if there is none.
            ScanDetailsFragment fragment = (ScanDetailsFragment) getChildFragmentManager()
                    .findFragmentByTag(new ScanDetailsFragment().getIdentifier());
            if (fragment != null) {
                fragment.focusOnField(scanFieldIdentifier);
            }
        });
    }

    private void goBackToFragment(InnerScanFragment fragment) {
        // popBackStackImmediate with flags 0 pops every entry added after the one named by the
        // identifier and leaves that entry on top.
        runWhenInForeground(() -> getChildFragmentManager()
                .popBackStackImmediate(fragment.getIdentifier(), 0));
    }

    private void lockDevice() {
        logger.debug("trying to lock device");
        // When the controller says the lock state cannot change, the back press is dropped and the
        // screen stays open.
        if (!Controller.getInstance().isSafeToChangeLockState()) {
            logger.debug("Ignoring back pressed as the lock state cannot be changed");
            return;
        }

        // Locking may reach the server and throw ConnectionException, so it runs on its own
        // thread; on failure the app restarts with the exception message.
        new Thread() {
            @Override
            public void run() {
                try {
                    TrackingController.getInstance().lockDevice();
                } catch (ConnectionException e) {
                    logger.error("Failed to upload device transaction to server", e);
                    restartDueToError(null, e.getMessage());
                }
            }
        }.start();
    }

    private void onDeviceLocked() {
        logger.debug("onDeviceLocked");
        // Stops receiving tracking updates once locked, so later lock or session events no longer
        // reach this fragment.
        unregisterAsTrackingObserver();
        jobProgressDialog.dismiss();

        if (lockTriggeredByBackPress) {
            exitIntegratedScanning();
        } else {
            logger.debug("Not handling device lock that was not triggered by this fragment");
        }
    }

    private void registerAsTrackingObserver() {
        TrackingController instance = TrackingController.getInstance();
        instance.setDeviceLockingView(this);
        instance.setDeviceSessionView(this);
    }

    private void unregisterAsTrackingObserver() {
        TrackingController instance = TrackingController.getInstance();
        instance.clearDeviceLockingView(this);
        instance.clearDeviceSessionView(this);
    }

    void exitIntegratedScanning() {
        logger.debug("Exiting integrated scanning");
        runWhenInForeground(() -> {
            if (!backStackPopped) {
                logger.debug("Popping back stack");
                // Pops the activity-level stack, not the child stack, which closes the whole scan
                // container.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) {
                    logger.warn("No fragment manager to pop back stack");
                } else {
                    fragmentManager.popBackStackImmediate();
                    // The flag is set only after a successful pop, so a missing fragment manager
                    // lets a later call try again.
                    backStackPopped = true;
                }
            } else {
                logger.debug("Back stack already popped");
            }
        });
    }

    ScanController getScanController() {
        return Controller.getInstance().getScanController();
    }

    /**
     * Returns the progress fragment after making sure it is displayed: the active one is reused,
     * one on the back stack is brought back, and otherwise a new one is shown.
     */
    private ScanProgressFragment displayScanProgressFragment() {
        ScanProgressFragment scanProgressFragmentFromBackStack;
        Fragment currentFragment = getActiveFragment();

        if (currentFragment instanceof ScanProgressFragment) {
            scanProgressFragmentFromBackStack = (ScanProgressFragment) currentFragment;
        } else {
            ScanProgressFragment scanProgressFragment = new ScanProgressFragment();
            ScanProgressFragment fragmentFromBackStack =
                    (ScanProgressFragment) getFragmentFromBackStack(
                            scanProgressFragment);
            if (fragmentFromBackStack != null) {
                scanProgressFragmentFromBackStack = fragmentFromBackStack;
                // The pop is queued through runWhenInForeground, so the caller can get this
                // instance before it is back on top.
                goBackToFragment(scanProgressFragmentFromBackStack);
            } else {
                scanProgressFragmentFromBackStack = scanProgressFragment;
                showFragment(scanProgressFragment);
            }
        }

        return scanProgressFragmentFromBackStack;
    }

    private Fragment getFragmentFromBackStack(BaseFragment fragment) {
        return getChildFragmentManager()
                .findFragmentByTag(fragment.getIdentifier());
    }

    @Override
    public boolean shouldSkipBackStack() {
        return false;
    }
}
