/*
 * Shows the user's held print jobs in a list, keeps a summary of the selected jobs (count, pages
 * and, when enabled, cost), and releases or deletes the selected jobs. Each background step is an
 * AsyncTask started from here, and it reports back through the invoker interfaces, whose started,
 * completed and cancelled callbacks show and hide the progress spinner. The adapter is handed
 * actionListener, and its list-changed and selection-changed callbacks drive the select-all
 * checkbox, the button enablement, the duplex and grayscale options and the summary. Cost
 * recalculation shares calculateCostTask and delayedProgressHandler, so starting a new
 * calculation, completing one or performing an action always cancels or clears the previous one. A
 * static info-bar message carries a result message from a release or delete to the next time the
 * list is shown.
 */
package com.brarorex.android.release;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.DividerItemDecoration;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.common.StringResolver;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.release.accountselection.PrintReleaseAccountSelection;
import com.brarorex.android.release.accountselection.SaveSelectedAccountOnPrintListener;
import com.brarorex.android.release.pmitc.ReleaseDialogUi;
import com.brarorex.android.view.InfoBar;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;
import com.brarorex.device.release.CostChange;
import com.brarorex.device.release.PrintJobSettingsEditable;
import com.brarorex.device.release.PrintSettingsUpdate;

import java.util.ArrayList;
import java.util.List;

public class PrintReleaseFragment extends TopLevelFragment implements CancelPrintJobsTaskInvoker, GetPrintJobsTaskInvoker, ReleasePrintJobsTaskInvoker, CalculatePrintJobsCostTaskInvoker, UpdatePrintJobsTaskInvoker
{
    private View emptyState;
    private View deleteSelectedButton;
    private View printSelectedButton;
    private View noJobsRefreshButton;
    private View barRefreshButton;
    private CheckBox selectAllNoneCheckbox;
    private CheckBox printAsDuplexCheckbox;
    private CheckBox printAsGrayscaleCheckbox;
    private View printAsOptionsWrapper;
    private InfoBar infoBar;
    private InfoBar emptyStateInfoBar;
    private PrintJobViewAdapter viewAdapter;
    private ReleaseDialogUi pmitcReleaseDialogUi; // Only in PMITC
    private CostSavingsView costSavingsView;
    /**
     * Set when a cost calculation starts and set back to null only in the completion callback;
     * cancelling leaves the reference in place.
     */
    private CalculatePrintJobsCostTask calculateCostTask;
    /**
     * Holds the delayed progress callback for a cost calculation; every pending callback is
     * removed when a calculation is cancelled or completes.
     */
    private final Handler delayedProgressHandler = new Handler();
    /**
     * End padding of the select-all checkbox as inflated, captured so showSelectedSummary can
     * restore it after hideSelectedSummary sets it to zero.
     */
    private int jobSummaryEndPadding;
    /**
     * Read once in onCreate from the device-specific config, so it stays fixed for the fragment's
     * lifetime.
     */
    private boolean showCosts;

    /**
     * Static, so the message outlives the fragment instance and its views; the release and delete
     * callbacks set it, displayInfoBarIfRequired consumes it once, and onDestroy clears it.
     */
    private static String infoBarTextToDisplay;

    public static void setInfoBarTextToDisplay(String message)
    {
        infoBarTextToDisplay = message;
    }

    /**
     * Shows a pending message at most once, because it is cleared right after display; null means
     * nothing is pending.
     */
    private void displayInfoBarIfRequired(InfoBar bar)
    {
        if (infoBarTextToDisplay != null) {
            bar.display(infoBarTextToDisplay);
            setInfoBarTextToDisplay(null);
        }
    }

    @Override
    public boolean shouldSkipBackStack()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is built here rather than in onCreateView, so the same adapter and its
        // selection are reattached whenever the view is recreated.
        showCosts = Controller.getInstance().getDeviceSpecificConfig().shouldShowPrintJobCosts();
        viewAdapter = new PrintJobViewAdapter(actionListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        setInfoBarTextToDisplay(null); // Don't hang onto this beyond leaving this fragment
        // Non-null only after a PMITC release returned dialogs.
        if (pmitcReleaseDialogUi != null) {
            pmitcReleaseDialogUi.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_print_release, container, false);
        emptyState = layout.findViewById(R.id.emptyState);

        printSelectedButton = layout.findViewById(R.id.printSelectedButton);
        deleteSelectedButton = layout.findViewById(R.id.deleteSelectedButton);
        noJobsRefreshButton = layout.findViewById(R.id.noJobsRefreshButton);
        barRefreshButton = layout.findViewById(R.id.barRefreshButton);

        RecyclerView jobList = layout.findViewById(R.id.jobList);
        selectAllNoneCheckbox = layout.findViewById(R.id.selectAllNoneCheckbox);
        // Captured before anything changes the padding, so the value is always the layout's own
        // end padding.
        jobSummaryEndPadding = selectAllNoneCheckbox.getPaddingEnd();

        infoBar = layout.findViewById(R.id.infoBar);
        emptyStateInfoBar = layout.findViewById(R.id.emptyStateInfoBar);

        jobList.setAdapter(viewAdapter);

        Context context = getContext();
        // getContext can return null while the fragment is detached; the divider is then skipped
        // and a warning is logged instead of failing.
        if (context == null) {
            logger.warn("No context to add item decoration");
        } else {
            jobList.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        }

        // These handlers use the buttons and the select-all checkbox found above, so they must run
        // after those findViewById calls.
        handleClickPrintSelectedButton();
        handleClickDeleteSelectedButton();
        handleClickRefreshButtons();
        handleClickSelectAllNoneButton();

        printAsDuplexCheckbox = layout.findViewById(R.id.printAsDuplex);
        // Toggling duplex changes the settings update, so recomputing the summary may start an
        // asynchronous cost recalculation.
        printAsDuplexCheckbox.setOnClickListener(buttonView -> {
            logger.debug("Print as duplex {}", printAsDuplexCheckbox.isChecked() ? "selected" : "unselected");
            SelectedPrintJobs selectedJobs = viewAdapter.getSelectedJobs();
            updateSelectedJobsSummary(selectedJobs);
        });

        printAsGrayscaleCheckbox = layout.findViewById(R.id.printAsGrayscale);
        printAsGrayscaleCheckbox.setOnClickListener(buttonView -> {
            logger.debug("Print as grayscale {}", printAsGrayscaleCheckbox.isChecked() ? "selected" : "unselected");
            SelectedPrintJobs selectedJobs = viewAdapter.getSelectedJobs();
            updateSelectedJobsSummary(selectedJobs);
        });

        printAsOptionsWrapper = layout.findViewById(R.id.printAsOptions);

        costSavingsView = layout.findViewById(R.id.costSavings);

        // Shows a message left by a finished release or delete immediately, even before the job
        // list is reloaded.
        displayInfoBarIfRequired(infoBar);

        SelectedPrintJobs selectedJobs = viewAdapter.getSelectedJobs();
        // The adapter may still hold a selection from an earlier view, so the checkbox is set from
        // that state rather than starting unchecked.
        setSelectAllCheckboxState(selectedJobs.areAnySelected(), selectedJobs.areAllSelected());

        // Both options go back to the system defaults each time the view is created, whatever the
        // user had chosen before.
        printAsDuplexCheckbox.setChecked(SystemConfig.getInstance().isPrintAsDuplexByDefault());
        printAsGrayscaleCheckbox.setChecked(SystemConfig.getInstance().isPrintAsGrayscaleByDefault());

        TextView noJobsMessageView = layout.findViewById(R.id.noJobsMessage);
        String noJobsMessage = StringResolver.get(R.string.noHeldPrintJobs, getContext());
        noJobsMessageView.setText(noJobsMessage);

        AppMode appMode = Controller.getInstance().getAppMode();
        // Only PMITC mode shows the second empty-state line; otherwise that view keeps its
        // visibility from the layout.
        final boolean PMITC = appMode == AppMode.PMITC;
        if (PMITC) {
            TextView noJobsMessageMoreInfoView = layout.findViewById(R.id.noJobsMessageMoreInfo);
            String noJobsMessageMoreInfo = StringResolver.get("release-no-jobs-message-2");
            noJobsMessageMoreInfoView.setText(noJobsMessageMoreInfo);
            noJobsMessageMoreInfoView.setVisibility(View.VISIBLE);
        }
        return layout;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // The job list is fetched again each time the view state is restored, so the list is
        // reloaded every time the view is recreated.
        getPrintJobs();
    }

    /**
     * The checked flag reflects only the all-selected case; the drawable tells apart all, some and
     * none.
     */
    private void setSelectAllCheckboxState(boolean isAnySelected, boolean isAllSelected)
    {
        selectAllNoneCheckbox.setChecked(isAllSelected);
        selectAllNoneCheckbox.setButtonDrawable(getCheckboxImageResource(isAnySelected, isAllSelected));
    }

    /**
     * Picks one of three drawables, with a PMITC variant of each; for example, 2 of 5 jobs
     * selected gives isAllSelected false and isAnySelected true, so the indeterminate image is
     * used.
     */
    private int getCheckboxImageResource(boolean isAnySelected, boolean isAllSelected)
    {
        AppMode appMode = Controller.getInstance().getAppMode();
        boolean PMITC = appMode == AppMode.PMITC;
        if (isAllSelected) {
            return PMITC ? R.drawable.checkbox_checked_pmitc : R.drawable.checkbox_checked;
        } else if (isAnySelected) {
            return PMITC ? R.drawable.checkbox_indeterminate_pmitc : R.drawable.checkbox_indeterminate;
        } else {
            return PMITC ? R.drawable.checkbox_unchecked_pmitc : R.drawable.checkbox_unchecked;
        }
    }

    /**
     * With nothing selected the savings view is hidden and the label shows the select-all text.
     * Otherwise, when costs are shown and either an override is checked or a job is modified, the
     * cost is recalculated asynchronously; in every other case the known total is shown at once.
     */
    private void updateSelectedJobsSummary(SelectedPrintJobs selectedJobs)
    {
        if (!selectedJobs.areAnySelected()) {
            costSavingsView.hide();
            displaySelectedJobsSummary(getString(R.string.selectAll));
            return;
        }

        PrintSettingsUpdate settingsUpdate = createSettingsUpdate();
        if (showCosts) {
            if (settingsUpdate.hasUpdates() || selectedJobs.hasModifications()) {
                calculateNewCost(selectedJobs, settingsUpdate);
            } else {
                costSavingsView.hide();
                displaySelectedJobsSummary(selectedJobs, selectedJobs.getTotalCost());
            }
        } else {
            costSavingsView.hide();
            displaySelectedJobsSummary(selectedJobs, selectedJobs.getTotalCost());
        }
    }

    /**
     * Cancels any running calculation first, so that a late result cannot overwrite the text shown
     * here.
     */
    private void displaySelectedJobsSummary(String summaryText)
    {
        cancelCostCalculationIfInProgress();
        showSelectedSummary();
        selectAllNoneCheckbox.setText(summaryText);
    }

    /**
     * The previous task is cancelled first so that at most one calculation is pending. Progress
     * appears only if no result arrives within 300 ms, so a quick result never flashes the
     * spinner.
     */
    private void calculateNewCost(SelectedPrintJobs selectedJobs, PrintSettingsUpdate settingsUpdate)
    {
        logger.debug("Calculating new cost");
        cancelCostCalculationIfInProgress();
        delayedProgressHandler.postDelayed(() -> {
            hideSelectedSummary();
            costSavingsView.displayProgress();
        }, 300);

        // The job ids are fixed when the task starts; on completion the counts are read again from
        // the adapter's current selection.
        calculateCostTask = new CalculatePrintJobsCostTask(this, selectedJobs.getJobIds(), settingsUpdate);
        calculateCostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelCostCalculationIfInProgress()
    {
        if (calculateCostTask != null) {
            logger.debug("Canceling in-progress cost calculation");
            // With cancel(false) a running background step is not interrupted, and AsyncTask then
            // delivers onCancelled rather than onPostExecute.
            delayedProgressHandler.removeCallbacksAndMessages(null);
            calculateCostTask.cancel(false);
        }
    }

    /**
     * The summary text is removed and the end padding set to zero while the cost progress is
     * displayed.
     */
    private void hideSelectedSummary()
    {
        selectAllNoneCheckbox.setText(null);
        selectAllNoneCheckbox.setPaddingRelative(selectAllNoneCheckbox.getPaddingStart(), selectAllNoneCheckbox.getPaddingTop(), 0, selectAllNoneCheckbox.getPaddingBottom());
    }

    /**
     * Restores the end padding captured in onCreateView, undoing hideSelectedSummary.
     */
    private void showSelectedSummary()
    {
        selectAllNoneCheckbox.setPaddingRelative(selectAllNoneCheckbox.getPaddingStart(), selectAllNoneCheckbox.getPaddingTop(), jobSummaryEndPadding, selectAllNoneCheckbox.getPaddingBottom());
    }

    /**
     * Joins the entries with ", ": the job-count plural, the page-count plural and, only when
     * showCosts is true, the formatted balance; for example, with costs hidden the text has
     * exactly two parts.
     */
    private void displaySelectedJobsSummary(SelectedPrintJobs selectedJobs, double cost)
    {
        int numberOfJobs = selectedJobs.getNumberOfJobs();
        int numberOfPages = selectedJobs.getNumberOfPages();
        Resources resources = getResources();
        List<String> entries = new ArrayList<>();
        String numJobs = resources.getQuantityString(R.plurals.numJobsSelectedShort, numberOfJobs, numberOfJobs);
        entries.add(numJobs);
        String numPages = resources.getQuantityString(R.plurals.numPages, numberOfPages, numberOfPages);
        entries.add(numPages);
        if (showCosts) {
            String formattedCost = GlobalConfig.getInstance().formatBalance(cost);
            entries.add(formattedCost);
        }
        String summaryText = TextUtils.join(", ", entries);
        displaySelectedJobsSummary(summaryText);
    }

    @Override
    public void onCalculatePrintJobsCostCompleted(CostChange costChange)
    {
        // Removes the progress callback in case the result arrived within the 300 ms delay, and
        // clears the task so that later cancel calls find nothing to cancel.
        delayedProgressHandler.removeCallbacksAndMessages(null);
        calculateCostTask = null;
        // The counts come from the adapter's selection now, while the cost and the savings come
        // from the calculation result.
        displaySelectedJobsSummary(viewAdapter.getSelectedJobs(), costChange.getCost());
        costSavingsView.handleSavings(costChange.getSavings());
    }

    private void handleClickPrintSelectedButton()
    {
        // WARNING: Wherever an on view click listener is used, it must wrap its listener in a single click listener
        // otherwise there is the potential double clicks will occur. Opening two screens on top of each others.
        printSelectedButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("print pressed");
                // If any selected job lacks an account, the account selection flow starts first,
                // given the total number of selected jobs and the number without an account; only
                // when every selected job has an account is the release started directly.
                List<String> selectedJobIds = viewAdapter.getSelectedJobIdsWithoutAccount();
                if (!selectedJobIds.isEmpty()) {
                    int numberOfJobs = viewAdapter.getSelectedJobs().getNumberOfJobs();
                    PrintReleaseAccountSelection.start(PrintReleaseFragment.this, new SaveSelectedAccountOnPrintListener(PrintReleaseFragment.this, selectedJobIds), numberOfJobs, selectedJobIds.size());
                } else {
                    cancelCostCalculationIfInProgress();
                    onPrintSelectedPrintJobs();
                }
            }
        });
    }

    private void handleClickDeleteSelectedButton()
    {
        // Deleting does not start at once; it first opens a confirmation dialog.
        deleteSelectedButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("delete pressed");
                cancelCostCalculationIfInProgress();
                onDeleteSelectedPrintJobs();
            }
        });
    }

    private void handleClickRefreshButtons()
    {
        // Both refresh buttons start a new fetch; each click creates a new GetPrintJobsTask.
        noJobsRefreshButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v)
            {
                //noinspection Convert2MethodRef
                getPrintJobs();
            }
        });

        barRefreshButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v)
            {
                //noinspection Convert2MethodRef
                getPrintJobs();
            }
        });
    }

    private void handleClickSelectAllNoneButton()
    {
        // When every job is selected, a click clears them all; with none or only some selected, it
        // selects all. For example, 2 of 5 selected becomes 5 of 5.
        selectAllNoneCheckbox.setOnClickListener(view -> {
            SelectedPrintJobs selectedJobs = viewAdapter.getSelectedJobs();
            boolean selectAll = !selectedJobs.areAllSelected();
            viewAdapter.setSelectionOfAll(selectAll);
        });
    }

    private void getPrintJobs()
    {
        new GetPrintJobsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.printReleaseTitle);
    }

    @Override
    public void onGetPrintJobsTaskStarted()
    {
        showProgressSpinnerScreen();
    }

    @Override
    public void onGetPrintJobsTaskCompleted(List<PrintJobListItem> printJobs)
    {
        viewAdapter.refreshPrintJobs(printJobs);
        hideProgressSpinnerScreen();
    }

    @Override
    public void onGetPrintJobsTaskCancelled()
    {
        hideProgressSpinnerScreen();
    }

    @Override
    public void onReleasePrintJobsTaskStarted()
    {
        showProgressSpinnerScreen();
    }

    @Override
    public void onReleasePrintJobsTaskCompleted(Boolean result)
    {
        // Returns to this screen before hiding the spinner, whether or not the release succeeded.
        popBackStackToThisFragment();
        hideProgressSpinnerScreen();

        // On success the count comes from the adapter's selection before those rows are removed;
        // the message is stored statically and shown the next time displayInfoBarIfRequired runs.
        if (result) {
            List<String> releasedPrintJobsIds = viewAdapter.getSelectedJobIds();
            int numberOfReleasedPrintJobs = releasedPrintJobsIds.size();
            String message = getResources().getQuantityString(R.plurals.jobsReleased, numberOfReleasedPrintJobs, numberOfReleasedPrintJobs);
            setInfoBarTextToDisplay(message);
            viewAdapter.removeSelectedJobs();
        }
    }

    @Override
    public void onPmitcReleasePrintJobsTaskCompleted(ReleaseResponse result)
    {
        // A response with dialogs counts as a failure, so the selection is kept and no released
        // message is stored; only a response without dialogs is a success.
        boolean hasDialogs = result.hasDialogs();
        if (hasDialogs) {
            pmitcReleaseDialogUi = new ReleaseDialogUi(result, this);
            pmitcReleaseDialogUi.display();
        }
        boolean success = !hasDialogs;
        onReleasePrintJobsTaskCompleted(success);
    }

    @Override
    public void onReleasePrintJobsTaskCancelled()
    {
        popBackStackToThisFragment();
        hideProgressSpinnerScreen();
    }

    @Override
    public void onCancelPrintJobsTaskStarted()
    {
        showProgressSpinnerScreen();
    }

    @Override
    public void onCancelPrintJobsTaskCompleted()
    {
        hideProgressSpinnerScreen();

        // The message count and the removed rows both come from the adapter's current selection.
        List<String> deletedJobIds = viewAdapter.getSelectedJobIds();
        int numberOfJobs = deletedJobIds.size();
        String infoBarUpdate = getResources().getQuantityString(R.plurals.jobsDeleted, numberOfJobs, numberOfJobs);
        setInfoBarTextToDisplay(infoBarUpdate);
        viewAdapter.removeSelectedJobs();
    }

    @Override
    public void onCancelPrintJobsTaskCancelled()
    {
        hideProgressSpinnerScreen();
    }

    private void onPrintSelectedPrintJobs()
    {
        // An empty selection logs an error and returns without starting a release task.
        List<String> selectedJobIds = viewAdapter.getSelectedJobIds();
        if (selectedJobIds.isEmpty()) {
            logger.error("Cannot release any jobs as no jobs are selected");
            return;
        }

        // The duplex and grayscale overrides are read at the moment of release and passed with the
        // selected job ids to the release task.
        PrintSettingsUpdate settingsUpdate = createSettingsUpdate();
        ReleaseErrorHandler releaseErrorHandler = new ReleaseErrorHandler(this);
        new ReleasePrintJobsTask(this, releaseErrorHandler, selectedJobIds, settingsUpdate, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only true flags are set: an unchecked or hidden option leaves that setting unchanged rather
     * than forcing it off, and with neither flag set updateSelectedJobsSummary sees no updates.
     */
    private PrintSettingsUpdate createSettingsUpdate()
    {
        PrintSettingsUpdate settingUpdate = new PrintSettingsUpdate();

        if (isCheckedAndVisible(printAsGrayscaleCheckbox)) {
            settingUpdate.setGrayscale(true);
        }
        if (isCheckedAndVisible(printAsDuplexCheckbox)) {
            settingUpdate.setDuplex(true);
        }

        return settingUpdate;
    }

    private boolean isCheckedAndVisible(CheckBox checkbox)
    {
        // A checked checkbox whose option is hidden is ignored, since the defaults set in
        // onCreateView may check an option the list later hides.
        return checkbox.isChecked() && checkbox.getVisibility() == View.VISIBLE;
    }

    private void onDeleteSelectedPrintJobs()
    {
        // The ids are captured when the dialog opens and used by the positive button, so the
        // cancel task gets the jobs the user confirmed.
        final List<String> jobIds = viewAdapter.getSelectedJobIds();
        int numberOfJobs = jobIds.size();

        String message = getResources().getQuantityString(R.plurals.deleteJobConfirmationMessage, numberOfJobs, numberOfJobs);
        // A fresh checker is used for each dialog so repeated taps on Delete start at most one
        // cancel task.
        SingleClickChecker singleClickChecker = new SingleClickChecker();
        new PaperCutAlertDialogBuilder(getActivity())
                .withTimeout()
                .setTitle(getResources().getQuantityString(R.plurals.deleteJobConfirmationTitle, numberOfJobs))
                .setMessage(message)
                .setNegativeButton(getString(R.string.btnCancel), null)
                .setPositiveButton(getString(R.string.delete), new OnDialogSingleClickListener(singleClickChecker) {
                    @Override
                    public void onDialogSingleClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        new CancelPrintJobsTask(PrintReleaseFragment.this, jobIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setPositiveButtonToWarnColour()
                .show();
    }

    @Override
    public void onUpdatePrintJobsTaskStarted()
    {
        showProgressSpinnerScreen();
    }

    @Override
    public void onUpdatePrintJobsTaskCompleted()
    {
        // A completed update leads straight to a release of the current selection with the current
        // overrides.
        hideProgressSpinnerScreen();
        onPrintSelectedPrintJobs();
    }

    @Override
    public void onUpdatePrintJobsTaskCancelled()
    {
        hideProgressSpinnerScreen();
    }

    /**
     * Field initializers run before onCreate, so this listener is already non-null when the
     * adapter is built with it.
     */
    private final PrintJobListActionListener actionListener = new PrintJobListActionListener()
    {
        @Override
        public void onPrintJobSelectionChanged()
        {
            SelectedPrintJobs selectedPrintJobs = viewAdapter.getSelectedJobs();
            boolean isAnySelected = selectedPrintJobs.areAnySelected();
            boolean isAllSelected = selectedPrintJobs.areAllSelected();
            // The checkbox state is set first, then the buttons, then the summary, which may start
            // a cost calculation.
            setSelectAllCheckboxState(isAnySelected, isAllSelected);
            setJobActionsEnabled(isAnySelected);
            updateSelectedJobsSummary(selectedPrintJobs);
        }

        @Override
        public void onPrintJobListChanged(List<PrintJobListItem> printJobList)
        {
            // For a non-empty list, the options enabled in the system config are narrowed by what
            // the jobs allow; for example, with duplex enabled but no job able to edit duplex or
            // grayscale, both checkboxes and the wrapper are hidden.
            if (printJobList.size() > 0) {
                boolean showDuplexOption = SystemConfig.getInstance().isDuplexPrintJobSettingEnabled();
                boolean showGrayscaleOption = SystemConfig.getInstance().isGrayscalePrintJobSettingEnabled();

                // Hide the options when no job in the list allows editing duplex or grayscale
                if ((showDuplexOption || showGrayscaleOption) && !isDuplexOrGrayscaleEditable(printJobList)) {
                    showDuplexOption = false;
                    showGrayscaleOption = false;
                }

                // The wrapper is shown when at least one option stays visible, and each checkbox
                // follows its own flag.
                printAsOptionsWrapper.setVisibility(showDuplexOption || showGrayscaleOption ? View.VISIBLE : View.GONE);
                printAsDuplexCheckbox.setVisibility(showDuplexOption ? View.VISIBLE : View.GONE);
                printAsGrayscaleCheckbox.setVisibility(showGrayscaleOption ? View.VISIBLE : View.GONE);

                emptyState.setVisibility(View.GONE);
                displayInfoBarIfRequired(infoBar);
            } else {
                logger.debug("No print jobs to display, showing empty state");
                // For an empty list the empty state is shown, and any pending message goes to the
                // empty-state bar instead of the main one.
                handleEmptyStateRequired();
                displayInfoBarIfRequired(emptyStateInfoBar);
            }
            // Runs for both branches so the buttons, checkbox and summary match the new list; with
            // an empty list nothing is selected, so both action buttons are disabled.
            onPrintJobSelectionChanged();
        }

        // Returns true as soon as one job allows either grayscale or duplex to be edited; an empty
        // list returns false.
        private boolean isDuplexOrGrayscaleEditable(List<PrintJobListItem> printJobList)
        {
            for (PrintJobListItem printJobListItem : printJobList) {
                PrintJobSettingsEditable printJobSettingsEditable = printJobListItem.getSettingsEditable();
                if (printJobSettingsEditable.isGrayscaleEditable() || printJobSettingsEditable.isDuplexEditable()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onRequestPrintJobDetails(PrintJobListItem printJob)
        {
            PrintJobDetailsFragment fragment = new PrintJobDetailsFragment();

            Bundle args = new Bundle();
            // The job and the cost flag are passed to the details fragment under the keys
            // PRINT_JOB and SHOW_COST.
            args.putSerializable("PRINT_JOB", printJob);
            args.putBoolean("SHOW_COST", showCosts);

            fragment.setArguments(args);
            PrintReleaseFragment.this.showFragment(fragment);
        }

        private void handleEmptyStateRequired()
        {
            // Shows the empty state and removes the duplex and grayscale options while there are
            // no jobs to display.
            emptyState.setVisibility(View.VISIBLE);
            hideChangePrintJobSettingsWrapper();
        }

        private void hideChangePrintJobSettingsWrapper()
        {
            // The options are unchecked as well as hidden, because onPrintJobListChanged only
            // resets visibility, so they would otherwise reappear still checked for a later list.
            printAsDuplexCheckbox.setChecked(false);
            printAsGrayscaleCheckbox.setChecked(false);
            printAsOptionsWrapper.setVisibility(View.GONE);
        }

        private void setJobActionsEnabled(boolean isEnabled)
        {
            // Print and delete are enabled together, whenever at least one job is selected.
            printSelectedButton.setEnabled(isEnabled);
            deleteSelectedButton.setEnabled(isEnabled);
        }
    };
}
