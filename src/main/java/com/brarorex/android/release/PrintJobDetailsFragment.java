/*
 * Shows one held print job, lets the user change its copies, duplex, colour mode and account, and
 * deletes, releases or saves it through background tasks whose results come back through the
 * invoker callbacks. onCreate must read the job and the show-cost flag from the arguments before
 * onCreateView builds the views, attaches listeners and then fills the views. The fill step reads
 * the job's settings with any pending edits from updatesToSave laid over them. Every edit goes
 * into updatesToSave, resets updatesSaved and starts a cost recalculation. Pending edits are sent
 * to the server on back press or logout unless a release has already applied them.
 */
package com.brarorex.android.release;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectedListener;
import com.brarorex.android.common.FragmentUtils;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.release.accountselection.AccountSelectedOnPrintListener;
import com.brarorex.android.release.accountselection.PrintReleaseAccountSelection;
import com.brarorex.android.release.pmitc.ReleaseDialogUi;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.android.view.numberpicker.NumberPicker;
import com.brarorex.device.account.AccountDetails;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;
import com.brarorex.device.release.CostChange;
import com.brarorex.device.release.PrintJobSettings;
import com.brarorex.device.release.PrintSettingsUpdate;

import java.util.Collections;
import java.util.List;

public class PrintJobDetailsFragment extends TopLevelFragment implements CancelPrintJobsTaskInvoker,
        ReleasePrintJobsTaskInvoker, GetPrintJobAccountDetailsTaskInvoker,
        CalculatePrintJobsCostTaskInvoker, UpdatePrintJobsTaskInvoker, Controller.LogoutObserver {

    /**
     * Argument key for the serialized PrintJobListItem that onCreate reads; the screen cannot be
     * filled without it.
     */
    public static final String PRINT_JOB_ARG = "PRINT_JOB";
    /**
     * Argument key for the boolean that hides the cost row and stops cost calculations when false.
     */
    public static final String SHOW_COSTS_ARG = "SHOW_COST";
    /**
     * The screen always handles a single job, so this count is used for plural strings and as both
     * counts passed to account selection.
     */
    public static final int NUM_JOBS = 1;

    private PrintJobListItem printJob;
    private boolean showCost;
    /**
     * Non-null only while a cost calculation is running; it is cleared when the calculation
     * completes or is cancelled, so a stale task is never cancelled twice.
     */
    private CalculatePrintJobsCostTask calculateCostTask;

    private TextView numPagesView;
    private TextView accountNameView;
    private View accountNameRow;
    private TextView costView;
    private ViewGroup accountBalanceRow;
    private TextView accountBalanceLabel;
    private TextView accountBalanceView;
    private View accountProgressSpinner;
    private CostSavingsView costSavingsView;
    private View resetToOriginalButton;

    private TextView paperSizeView;
    private NumberPicker copiesNumberPicker;
    private RadioGroup colorModeRadioGroup;
    private RadioGroup duplexModeRadioGroup;
    private TextView jobNameView;
    private TextView printedTimeView;
    private TextView printedByView;

    private TextView readOnlyCopiesView;
    private TextView readOnlyDuplexModeView;
    private TextView readOnlyColorModeView;

    /**
     * True while updateViewsWithPrintJobDetails writes values into the views, so the copies and
     * radio group listeners don't record those values as user edits.
     */
    private boolean isSettingInitialValuesToViews;
    private GetPrintJobAccountDetailsTask getPrintJobAccountDetailsTask;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; it only carries the delayed cost progress indicator.
     */
    private final Handler delayedProgressHandler = new Handler();

    /**
     * Holds the user's pending edits, where a null field means unchanged. It is kept in the saved
     * instance state so edits survive recreation.
     */
    private PrintSettingsUpdate updatesToSave = new PrintSettingsUpdate();

    /**
     * Set when a release or update has already applied updatesToSave to the job; any later edit
     * clears it so back or logout will save again.
     */
    private boolean updatesSaved;

    /**
     * Kept so onDestroy can dismiss a release dialog that is still showing when the fragment goes
     * away.
     */
    private ReleaseDialogUi pmitcReleaseDialogUi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            logger.error("Arguments not set");
            return;
        }

        // On a missing argument or job the method returns before the logout observer is
        // registered.
        printJob = (PrintJobListItem) arguments.getSerializable(PRINT_JOB_ARG);
        if (printJob == null) {
            logger.error("Print job not set to arguments");
            return;
        }

        showCost = arguments.getBoolean(SHOW_COSTS_ARG);

        // Registered only after valid arguments are read.
        registerForKeyboardEvents();

        Controller controller = Controller.getInstance();
        // Lets logoutStarted save pending edits before the session ends; this is removed again in
        // onDestroy.
        controller.addLogoutObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Controller controller = Controller.getInstance();
        // Balances the registration in onCreate so a destroyed fragment gets no more logout
        // callbacks.
        controller.removeLogoutObserver(this);

        if (pmitcReleaseDialogUi != null) {
            pmitcReleaseDialogUi.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restores pending edits stored by onSaveInstanceState before the views are filled from
            // them. The key must match the one used there.
            updatesToSave = (PrintSettingsUpdate) savedInstanceState.getSerializable("updatesToSave");
        }
        View view = inflater.inflate(R.layout.fragment_print_job_details, container, false);

        numPagesView = view.findViewById(R.id.numPages);
        accountNameView = view.findViewById(R.id.accountName);
        accountNameRow = view.findViewById(R.id.accountNameRow);
        costView = view.findViewById(R.id.cost);
        accountBalanceRow = view.findViewById(R.id.accountBalanceRow);
        accountBalanceLabel = view.findViewById(R.id.accountBalanceLabel);
        accountBalanceView = view.findViewById(R.id.accountBalance);
        accountProgressSpinner = view.findViewById(R.id.accountProgressSpinner);
        costSavingsView = view.findViewById(R.id.costSavings);
        resetToOriginalButton = view.findViewById(R.id.resetPrintJobSettings);

        paperSizeView = view.findViewById(R.id.paperSize);
        copiesNumberPicker = view.findViewById(R.id.copies);
        readOnlyCopiesView = view.findViewById(R.id.readOnlyCopies);
        readOnlyDuplexModeView = view.findViewById(R.id.readOnlyDuplexMode);
        readOnlyColorModeView = view.findViewById(R.id.readOnlyColorMode);
        colorModeRadioGroup = view.findViewById(R.id.colorMode);
        duplexModeRadioGroup = view.findViewById(R.id.duplexMode);
        jobNameView = view.findViewById(R.id.jobName);
        printedTimeView = view.findViewById(R.id.printedTime);
        printedByView = view.findViewById(R.id.printedBy);

        // Listeners are attached before the views get their values; the
        // isSettingInitialValuesToViews flag keeps the first fill from counting as edits.
        initializeAccountViews(view);
        initializeCopiesView();
        initializeDuplexModeView();
        initializeColorModeView();
        initializePrintJobToolbarViews(view);
        initializeCostView(view);

        // Fills the views from the job with any restored pending edits laid over it.
        updateViewsWithPrintJobDetails(view);

        return view;
    }

    private void updateViewsWithPrintJobDetails(View view) {
        // Must be set before any view value changes below, because setValue and setChecked fire
        // the change listeners.
        isSettingInitialValuesToViews = true;

        jobNameView.setText(printJob.getDocumentName());
        printedTimeView.setText(printJob.getRelativePrintedTime());
        printedByView.setText(printJob.getPrintedByUser());

        // Works from updatesToSave and the job rather than from the views, so it can run before
        // the controls are filled.
        displayCost();

        PrintJobSettings originalPrintJobSettings = printJob.getSettings();
        paperSizeView.setText(originalPrintJobSettings.getPaperSize());

        int copies;

        // Pending edits win over the job's settings; for example, a job printed with 2 copies
        // whose pending copies is 5 shows 5.
        if (updatesToSave.getCopies() != null) {
            copies = updatesToSave.getCopies();
        } else {
            copies = originalPrintJobSettings.getCopies();
        }

        updateNumberOfPagesViewBasedOnCopies(copies);
        updateCopiesView(copies);

        boolean isDuplex = (updatesToSave.getDuplex() != null ?
                updatesToSave.getDuplex() : originalPrintJobSettings.isDuplex());
        updateDuplexModeView(isDuplex, view);

        boolean isGrayscale = (updatesToSave.getGrayscale() != null ?
                updatesToSave.getGrayscale() : originalPrintJobSettings.isGrayscale());
        updateColorModeView(isGrayscale, view);

        // When the account is hidden these rows were already removed in initializeAccountViews, so
        // nothing is fetched.
        if (isAccountDisplayed()) {
            if (printJobHasAccount()) {
                retrieveAccountDetails();
            } else {
                // No account yet, so the name row prompts for one and there is no balance to show.
                displayAccountName(getString(R.string.selectAccount));
                hideAccountBalance();
            }
        }

        // From here on, control changes are treated as user edits.
        isSettingInitialValuesToViews = false;
    }

    private void hideAccountBalance() {
        accountBalanceRow.setVisibility(View.GONE);
    }

    private boolean printJobHasAccount() {
        // A changed account in updatesToSave, including a change to none, overrides the account
        // the job was printed with.
        return updatesToSave.isAccountUpdated() ? updatesToSave.hasAccount() : printJob.hasAccount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read back in onCreateView.
        outState.putSerializable("updatesToSave", updatesToSave);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when an update task was started, which consumes the back press; that task's
        // completion pops the back stack.
        return saveSettingsIfRequired(false);
    }

    @Override
    protected boolean shouldSkipBackStack() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.printRelease);
    }

    @Override
    public void onCancelPrintJobsTaskStarted() {
        showProgressSpinnerScreen();
    }

    @Override
    public void onCancelPrintJobsTaskCompleted() {
        hideProgressSpinnerScreen();
        // Text for the info bar of the release list screen, which is shown once this screen
        // closes.
        PrintReleaseFragment.setInfoBarTextToDisplay(getResources().getQuantityString(
                R.plurals.jobsDeleted, NUM_JOBS, NUM_JOBS));
        close();
    }

    @Override
    public void onCancelPrintJobsTaskCancelled() {
        hideProgressSpinnerScreen();
    }

    @Override
    public void onReleasePrintJobsTaskStarted() {
        showProgressSpinnerScreen();
    }

    @Override
    public void onReleasePrintJobsTaskCompleted(Boolean printJobsDeleted) {
        // Returns from any account selection screen opened for the release before the result is
        // shown.
        popBackStackToThisFragment();
        hideProgressSpinnerScreen();
        // Records whether the release also applied the pending edits, so back press does not send
        // them again.
        checkIfUpdatePerformed();
        // The count-of-released text replaces the modified-settings text set just above.
        if (printJobsDeleted) {
            PrintReleaseFragment.setInfoBarTextToDisplay(getResources().getQuantityString(
                    R.plurals.jobsReleased, NUM_JOBS, NUM_JOBS));
            close();
        }
    }

    @Override
    public void onPmitcReleasePrintJobsTaskCompleted(ReleaseResponse releaseResponse) {
        // When the server needs more answers, the dialog UI is shown and the screen stays open;
        // otherwise the job counts as released and the screen closes.
        if(releaseResponse.hasDialogs()) {
            pmitcReleaseDialogUi = new ReleaseDialogUi(releaseResponse, this);
            pmitcReleaseDialogUi.display();
        }
        onReleasePrintJobsTaskCompleted(!releaseResponse.hasDialogs());
    }

    private void checkIfUpdatePerformed() {
        // updatesSaved becomes true only when the edits would actually change the job; a null info
        // text clears any earlier message.
        updatesSaved = updatesToSave.willUpdate(printJob);
        String infoText = updatesSaved ? getString(R.string.jobSettingsModified) : null;
        PrintReleaseFragment.setInfoBarTextToDisplay(infoText);
    }

    @Override
    public void onReleasePrintJobsTaskCancelled() {
        popBackStackToThisFragment();
        hideProgressSpinnerScreen();
    }

    @Override
    public void onGetPrintJobAccountDetailsTaskStarted() {
        // The balance and name are hidden while the spinner shows, then brought back by the
        // completion callback.
        accountBalanceView.setVisibility(View.GONE);
        accountBalanceLabel.setVisibility(View.GONE);
        accountNameView.setVisibility(View.GONE);
        accountProgressSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetPrintJobAccountDetailsTaskCompleted(AccountDetails accountDetails) {
        accountProgressSpinner.setVisibility(View.GONE);

        // The balance row is shown only for accounts that report a balance, while the name is
        // always shown.
        if(accountDetails.hasBalance()) {
            displayAccountBalance(accountDetails);
        }

        displayAccountName(accountDetails.getName());
    }

    private void displayAccountBalance(AccountDetails accountDetails) {
        Context context = getContext();
        // The task can finish after the fragment has been detached, when there is no context to
        // read strings from.
        if(context == null) {
            logger.error("Unable to display account balance - context does not exist");
            return;
        }

        // Unrestricted accounts show a label instead of a formatted amount.
        String balanceText = accountDetails.isUnrestricted() ? context.getString(R.string.unrestricted)
                : GlobalConfig.getInstance().formatBalance(accountDetails.getBalance());
        accountBalanceLabel.setVisibility(View.VISIBLE);
        accountBalanceView.setText(balanceText);
        accountBalanceView.setVisibility(View.VISIBLE);
        accountBalanceRow.setVisibility(View.VISIBLE);
    }

    private void displayAccountName(String name) {
        accountNameView.setText(name);
        accountNameView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCalculatePrintJobsCostCompleted(CostChange costChange) {
        // Drops the delayed progress indicator if it has not run yet. If it already ran,
        // handleCostChanged below makes the cost view visible again.
        delayedProgressHandler.removeCallbacksAndMessages(null);

        calculateCostTask = null;
        handleCostChanged(costChange.getCost(), costChange.getSavings());
    }

    @Override
    public void onUpdatePrintJobsTaskStarted() {
        showProgressSpinnerScreen();
    }

    @Override
    public void onUpdatePrintJobsTaskCompleted() {
        // The update runs only from back press or logout, so once it finishes the screen is left.
        checkIfUpdatePerformed();
        popBackStack();
    }

    @Override
    public void onUpdatePrintJobsTaskCancelled() {
        // Removes the progress spinner shown when the update started.
        hideProgressSpinnerScreen();
    }

    @Override
    public void logoutStarted() {
        // During a restart pending edits are not saved; on a normal logout they are saved with the
        // logout flag set.
        if(!Controller.getInstance().isRestarting()) {
            saveSettingsIfRequired(true);
        }
    }

    private boolean hasJobBeenModified() {
        // True if the job already carries server-side changes or the pending edits differ from its
        // current settings; this drives both the reset button and whether cost must be
        // recalculated.
        return printJob.hasModifications() || updatesToSave.willUpdate(printJob);
    }

    private void initializeResetButton() {
        resetToOriginalButton.setOnClickListener(v -> {
            logger.debug("Reset to original button pressed");
            resetToOriginalSettings();
        });

        // INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
        if(printJob.isEditable()) {
            resetToOriginalButton.setVisibility(View.VISIBLE);
            // Enabled only when there is something to reset to.
            resetToOriginalButton.setEnabled(hasJobBeenModified());
        } else {
            resetToOriginalButton.setVisibility(View.INVISIBLE);
        }
    }

    private void resetToOriginalSettings() {
        // Stops a calculation for the old edits so its result cannot overwrite the cost shown for
        // the reset values.
        cancelAnyInProgressCostCalculations();
        resetToOriginalButton.setEnabled(false);

        clearUpdatesToSave();

        // Reset is stored as an explicit edit back to the original settings, so saving it undoes
        // server-side changes; a job without changes falls back to its current settings.
        updatesToSave = PrintSettingsUpdate.from(
                printJob.hasModifications() ? printJob.getOriginalSettings() : printJob.getSettings());

        // Refills every view from the reset values and recalculates the cost if the job still
        // differs.
        updateViewsWithPrintJobDetails(getView());
    }

    private void displayOriginalCostWithoutSavings() {
        // A job without a recorded original cost uses its current cost, and the savings are shown
        // as zero.
        double originalCost = printJob.getOriginalCost() != null ? printJob.getOriginalCost() : printJob.getCost();
        handleCostChanged(originalCost, 0.0);
    }

    private void clearUpdatesToSave() {
        updatesToSave = new PrintSettingsUpdate();
        logger.debug("Cleared updates to save");
    }

    private boolean saveSettingsIfRequired(boolean logout) {
        // Saves only when the edits would change the job and no release has already applied them;
        // the task gets a new PrintSettingsUpdate built from updatesToSave.
        if(updatesToSave.willUpdate(printJob) && !updatesSaved) {
            String printJobId = printJob.getId();
            PrintSettingsUpdate updates = new PrintSettingsUpdate(updatesToSave);
            List<String> printJobIds = Collections.singletonList(printJobId);
            new UpdatePrintJobsTask(this, printJobIds, updates, logout).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            // Tells the caller the back press was handled, because the task will leave the screen
            // itself.
            return true;
        }

        return false;
    }

    private void setNewAccount(Account account, String comment, Boolean invoiceToClient) {
        // A personal account needs no id or comment; a shared account records its id with the
        // comment and invoice choice.
        if(account.isPersonalAccount()) {
            logger.debug("Changed to personal account");
            updatesToSave.setPersonalAccount();
        } else {
            String accountId = account.getId();
            logger.debug("Changed to shared account. Id = {}. Comment = {}. Invoiced = {}", accountId, comment, invoiceToClient);
            updatesToSave.setSharedAccount(accountId, comment, invoiceToClient);
        }
    }

    private void close() {
        // Only logged on failure; the screen stays open.
        if(!FragmentUtils.close(this)) {
            logger.error("Failed to close");
        }
    }

    private void initializeAccountViews(View view) {
        if (isAccountDisplayed()) {
            View changeAccountButton = view.findViewById(R.id.changeAccountButton);
            // Without account edit rights the change button is removed but the name is still
            // shown.
            if (printJob.getSettingsEditable().isAccountEditable()) {
                setChangeAccountOnClickListener(changeAccountButton);
            } else {
                changeAccountButton.setVisibility(View.GONE);
            }

            // The balance row stays hidden unless cost and both account settings allow it.
            if(!isBalanceDisplayed()) {
                hideAccountBalance();
            }
        } else {
            accountNameRow.setVisibility(View.GONE);
            hideAccountBalance();
        }
    }

    private boolean isAccountDisplayed() {
        return SystemConfig.getInstance().isShowHeldPrintJobAccount();
    }

    private boolean isBalanceDisplayed() {
        SystemConfig systemConfig = SystemConfig.getInstance();
        // All three conditions must hold, so turning off cost display also hides the balance.
        return showCost &&
                systemConfig.isShowHeldPrintJobAccount() &&
                systemConfig.isShowHeldPrintJobAccountBalance();
    }

    private void initializePrintJobToolbarViews(View view) {
        // A single-click checker wraps each button so repeated taps don't start the action twice.
        view.findViewById(R.id.deleteButton).setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Delete pressed");
                onDeleteJob();
            }
        });

        view.findViewById(R.id.printButton).setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Print pressed");
                // Same rule as printJobHasAccount. Without an account the user must pick one
                // first, and the listener releases the job after the choice.
                boolean jobHasAccount =
                        updatesToSave.isAccountUpdated() ? updatesToSave.hasAccount() : printJob.hasAccount();
                if (!jobHasAccount) {
                    PrintReleaseAccountSelection.start(PrintJobDetailsFragment.this, new AccountSelectedOnPrintListenerImpl(), NUM_JOBS, NUM_JOBS);
                } else {
                    onPrintJob();
                }
            }
        });

        initializeResetButton();
    }

    private void initializeCostView(View view) {
        if(!showCost) {
            // Hides the whole cost row; displayCost also returns early on the same flag.
            view.findViewById(R.id.costRow).setVisibility(View.GONE);
        }
    }

    private void onDeleteJob() {
        // A fresh checker per dialog lets the delete button act only once in that dialog.
        final SingleClickChecker singleClickChecker = new SingleClickChecker();

        // The dialog times out on its own, and cancel takes no action.
        new PaperCutAlertDialogBuilder(getActivity())
                .withTimeout()
                .setTitle(getResources().getQuantityString(R.plurals.deleteJobConfirmationTitle, NUM_JOBS))
                .setMessage(getResources().getQuantityString(R.plurals.deleteJobConfirmationMessage, NUM_JOBS, NUM_JOBS))
                .setNegativeButton(getString(R.string.btnCancel), null)
                .setPositiveButton(getString(R.string.delete), new OnDialogSingleClickListener(singleClickChecker) {
                    @Override
                    public void onDialogSingleClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        List<String> printJobIds = Collections.singletonList(printJob.getId());
                        // The task callbacks show the spinner and close the screen once the job is
                        // deleted.
                        new CancelPrintJobsTask(PrintJobDetailsFragment.this, printJobIds).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setPositiveButtonToWarnColour().show();
    }

    private void onPrintJob() {
        List<String> printJobIds = Collections.singletonList(printJob.getId());
        // Pending edits go with the release so the job prints with them in one request.
        PrintSettingsUpdate updates = new PrintSettingsUpdate(updatesToSave);
        ReleaseErrorHandler errorHandler = new ReleaseErrorHandler(this);
        new ReleasePrintJobsTask(this, errorHandler, printJobIds, updates, false).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setChangeAccountOnClickListener(View changeAccountButton) {
        changeAccountButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                // Both tasks are stopped before account selection opens, so neither result can
                // update views for the account being replaced.
                cancelAnyInProgressCostCalculations();
                cancelInProgressAccountDetailsRetrieval();
                PrintReleaseAccountSelection.start(PrintJobDetailsFragment.this, new AccountChangedListener(), NUM_JOBS, NUM_JOBS);
            }
        });
    }

    private void initializeCopiesView() {
        if(printJob.getSettingsEditable().isCopiesEditable()) {
            // The page count follows every change, including the first fill, but an edit is
            // recorded only when the user makes it.
            copiesNumberPicker.setOnChangeListener(value -> {
                updateNumberOfPagesViewBasedOnCopies(value);

                if (!isSettingInitialValuesToViews) {
                    updatesToSave.setCopies(value);
                    onJobSettingChanged();
                }
            });
        } else {
            // Read-only jobs show the copies as text instead of the picker.
            copiesNumberPicker.setVisibility(View.GONE);
            readOnlyCopiesView.setVisibility(View.VISIBLE);
        }
    }

    private void updateNumberOfPagesViewBasedOnCopies(int numCopies) {
        // Pages per copy come from the job as printed, using integer division, so the printed copy
        // count must not be zero; for example, 10 pages at 2 copies is 5 per copy, and 3 copies
        // then shows 15.
        int originalPagesNumPerCopy = printJob.getNumPages() / printJob.getSettings().getCopies();
        int totalPages = originalPagesNumPerCopy * numCopies;
        updateNumberOfPagesView(totalPages);
    }

    private void updateNumberOfPagesView(int numPages) {
        // Formatted in the app's locale so the digits match the rest of the UI.
        numPagesView.setText(String.format(ApplicationLocale.getInstance().getLocale(), "%d", numPages));
    }

    private void updateCopiesView(int copies) {
        copiesNumberPicker.setValue(copies);
        // Both views are set so whichever one is visible shows the value.
        readOnlyCopiesView.setText(String.valueOf(copies));
    }

    private void initializeColorModeView() {
        final RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (group, checkedId) -> {
            // Any checked id other than the grayscale button counts as colour.
            boolean isGrayscale = checkedId == R.id.grayscale;
            updatesToSave.setGrayscale(isGrayscale);
            logger.debug("Color mode update performed: isGrayscale = {}", isGrayscale);
        };

        boolean isEditable = printJob.getSettingsEditable().isGrayscaleEditable();
        initializeRadioGroup(colorModeRadioGroup, onCheckedChangeListener, readOnlyColorModeView, isEditable);
    }

    private void initializeDuplexModeView() {
        final RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (group, checkedId) -> {
            // Any checked id other than the duplex-enabled button counts as single-sided.
            boolean isDuplex = checkedId == R.id.duplexEnabled;
            updatesToSave.setDuplex(isDuplex);
            logger.debug("Duplex mode update performed: isDuplex = {}", isDuplex);
        };

        boolean isEditable = printJob.getSettingsEditable().isDuplexEditable();
        initializeRadioGroup(duplexModeRadioGroup, onCheckedChangeListener, readOnlyDuplexModeView, isEditable);
    }

    private void initializeRadioGroup(RadioGroup radioGroup,
                                      RadioGroup.OnCheckedChangeListener onCheckedChangeListener,
                                      View readOnlyView, boolean isEditable) {
        if(isEditable) {
            // Wraps the specific listener so that, outside the first fill, every change records
            // the edit and then refreshes the reset button and cost.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if(!isSettingInitialValuesToViews) {
                    onCheckedChangeListener.onCheckedChanged(group, checkedId);
                    onJobSettingChanged();
                }
            });
        } else {
            // Non-editable settings swap the radio group for a text view that holds the checked
            // button's label.
            radioGroup.setVisibility(View.GONE);
            readOnlyView.setVisibility(View.VISIBLE);
        }
    }

    private void updateDuplexModeView(boolean isDuplex, View view) {
        int duplexModeRadioButtonId = isDuplex ? R.id.duplexEnabled : R.id.duplexDisabled;
        RadioButton duplexModeRadioButton = view.findViewById(duplexModeRadioButtonId);
        // Checking the button fires the group listener, which the initial-values flag keeps from
        // recording an edit.
        duplexModeRadioButton.setChecked(true);
        // The read-only text copies the label of the chosen button, so both views always agree.
        readOnlyDuplexModeView.setText(duplexModeRadioButton.getText());
    }

    private void updateColorModeView(boolean isGrayscale, View view) {
        int colorModeRadioButtonId = isGrayscale ? R.id.grayscale : R.id.color;
        RadioButton colorModeRadioButton = view.findViewById(colorModeRadioButtonId);
        colorModeRadioButton.setChecked(true);
        // Copies the colour button's label for the read-only view in the same way as duplex.
        readOnlyColorModeView.setText(colorModeRadioButton.getText());
    }

    private void retrieveAccountDetails() {
        // Only one lookup runs at a time, so an earlier account's result cannot replace the newer
        // one.
        cancelInProgressAccountDetailsRetrieval();
        boolean isAccountExplicitlyStored = updatesToSave.hasAccount();
        // An account stored in updatesToSave overrides the job's own account; the task is told
        // which source was used.
        String accountId = (isAccountExplicitlyStored ? updatesToSave.getAccountId() : printJob.getAccountId());
        boolean showBalance = isBalanceDisplayed();
        getPrintJobAccountDetailsTask = new GetPrintJobAccountDetailsTask(this, printJob, accountId, showBalance, isAccountExplicitlyStored);
        getPrintJobAccountDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelInProgressAccountDetailsRetrieval() {
        if(getPrintJobAccountDetailsTask != null) {
            // With false the running work is not interrupted, and AsyncTask then delivers
            // onCancelled instead of onPostExecute.
            getPrintJobAccountDetailsTask.cancel(false);
        }
    }

    private void onJobSettingChanged() {
        // Called after every user edit; it clears updatesSaved so the new edit will be saved.
        resetToOriginalButton.setEnabled(hasJobBeenModified());
        updatesSaved = false;
        displayCost();
    }

    private void displayCost() {
        // Any earlier calculation is stopped first so only the latest edits produce a cost.
        cancelAnyInProgressCostCalculations();

        if (!showCost) {
            logger.debug("Displaying cost is disabled");
            return;
        }

        // An unmodified job needs no server call, and its original cost is shown with no savings.
        if(!hasJobBeenModified()) {
            logger.debug("Displaying original cost without savings as job has no modifications");
            displayOriginalCostWithoutSavings();
            return;
        }

        // The task gets its own PrintSettingsUpdate built from updatesToSave, so later edits go to
        // a new calculation.
        final PrintSettingsUpdate updates = new PrintSettingsUpdate(updatesToSave);
        // Show the progress indicator only if the calculation does not finish quickly
        delayedProgressHandler.postDelayed(() -> {
            costView.setVisibility(View.GONE);
            costSavingsView.displayProgress();
        }, 300);

        // Its completion callback clears this field and removes the delayed indicator posted
        // above.
        calculateCostTask = new CalculatePrintJobsCostTask(this, Collections.singletonList(printJob.getId()), updates);
        calculateCostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelAnyInProgressCostCalculations() {
        // Handler messages are removed only when a task was running, since only then can a delayed
        // indicator be pending.
        if(calculateCostTask != null) {
            logger.debug("Canceling in-progress cost calculation");
            calculateCostTask.cancel(false);
            calculateCostTask = null;
            delayedProgressHandler.removeCallbacksAndMessages(null);
        }
    }

    private void updateCostView(double updatedCost) {
        // Formatted the same way as the account balance.
        String updatedCostText = GlobalConfig.getInstance().formatBalance(updatedCost);
        costView.setText(updatedCostText);
        costView.setVisibility(View.VISIBLE);
    }

    private void handleCostChanged(double updatedCost, double updatedSavings) {
        // Savings are updated before the cost view is shown again, which undoes the delayed
        // progress state.
        costSavingsView.handleSavings(updatedSavings);
        updateCostView(updatedCost);
    }

    /**
     * Handles the change-account button: it stores the choice, returns from the selection screen
     * and recalculates the cost.
     */
    private class AccountChangedListener implements AccountSelectedListener {
        @Override
        public void onAccountSelected(TopLevelFragment accountSelectionFragment,
                                      Account selectedAccount, String comment, Boolean invoiced) {
            setNewAccount(selectedAccount, comment, invoiced);
            popBackStackToThisFragment();
            onJobSettingChanged();
        }
    }

    /**
     * Handles account selection started from the print button when the job has no account: it
     * stores the choice and releases the job right away with all pending edits.
     */
    private class AccountSelectedOnPrintListenerImpl extends AccountSelectedOnPrintListener {
        @Override
        public void onAccountSelected(Account selectedAccount, String comment, Boolean invoiced) {
            setNewAccount(selectedAccount, comment, invoiced);
            onJobSettingChanged();
            onPrintJob();
        }
    }
}
