/*
 * Builds the main menu screen: it inflates the layout, wires single-click listeners to the jobs,
 * print-all, device-functions and scan buttons, and starts a background count of held jobs when
 * print release is enabled. Background tasks report back through the invoker callbacks. The count
 * callbacks swap a progress indicator with the header text and the print-all button. The release
 * and update callbacks show and hide the full-screen spinner, and a successful release runs the
 * count again so the header stays current. A release response that carries dialogs is shown
 * through ReleaseDialogUi and kept so onDestroy can dismiss it.
 */
package com.brarorex.android.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.device.NativeFunctionsHandler;
import com.brarorex.android.release.GetPrintJobCountTask;
import com.brarorex.android.release.PrintReleaseFragment;
import com.brarorex.android.release.ReleaseAllJobsTask;
import com.brarorex.android.release.ReleasePrintJobsTaskInvoker;
import com.brarorex.android.release.UpdatePrintJobsTaskInvoker;
import com.brarorex.android.release.accountselection.PrintReleaseAccountSelection;
import com.brarorex.android.release.accountselection.SaveSelectedAccountOnPrintListener;
import com.brarorex.android.release.pmitc.ReleaseDialogUi;
import com.brarorex.android.scan.IntegratedScanFunctionHandler;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainMenuFragment extends TopLevelFragment implements UpdatePrintJobsTaskInvoker,
        ReleasePrintJobsTaskInvoker
{
// ------------------------------ FIELDS ------------------------------

    private View printAllButton;
    /**
     * Visible only while the count task runs; displayGetPrintJobCountProgress keeps it and
     * headerText in opposite states.
     */
    private View retrievingPrintJobsProgress;
    private TextView headerText;
    /**
     * Null until a release response with dialogs arrives; holds the most recent dialog UI so
     * onDestroy can dismiss it.
     */
    private ReleaseDialogUi pmitcReleaseDialogUi;

// -------------------------- OTHER METHODS --------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        headerText = view.findViewById(R.id.mainMenuHeaderText);
        final View viewJobsButton = view.findViewById(R.id.viewJobsButton);
        printAllButton = view.findViewById(R.id.printAllButton);
        View deviceFunctionsButton = view.findViewById(R.id.accessFunctionsButton);
        View integratedScanButton = view.findViewById(R.id.integratedScanningButton);
        retrievingPrintJobsProgress = view.findViewById(R.id.retrievingPrintJobsOverviewProgress);

        setDeviceFunctionsLabel(view);

        // The count runs only when print release is enabled; otherwise nothing here changes the
        // header text or the print-all button, so they keep their layout state.
        if (EnabledFunctions.hasPrintRelease())
        {
            displayHeldPrintJobsOverview();
        }

        viewJobsButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker())
        {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("Pressed Print release");
                showFragment(new PrintReleaseFragment());
            }
        });
        // GONE rather than INVISIBLE, so the button takes no space in the layout when print
        // release is off.
        viewJobsButton.setVisibility(EnabledFunctions.hasPrintRelease() ? View.VISIBLE : View.GONE);

        deviceFunctionsButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker())
        {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("Pressed Device functions");
                MainActivity mainActivity = getMainActivity();
                // The handler needs a MainActivity; when none is available the press is only
                // logged and nothing opens.
                if (mainActivity == null)
                {
                    logger.warn("No main activity to create native functions handler");
                }
                else
                {
                    // Passes this fragment as the invoker and null arguments, unlike
                    // PostLoginHandler, which passes the logout exit bundle.
                    new NativeFunctionsHandler(mainActivity).handle(MainMenuFragment.this, null);
                }
            }
        });

        integratedScanButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker())
        {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("Pressed Scan");
                MainActivity mainActivity = getMainActivity();
                if (mainActivity == null)
                {
                    logger.warn("No main activity to create integrated scan function handler");
                }
                else
                {
                    new IntegratedScanFunctionHandler(mainActivity).handle(MainMenuFragment.this, null);
                }
            }
        });
        integratedScanButton.setVisibility(EnabledFunctions.hasIntegratedScanning() ? View.VISIBLE : View.GONE);

        // Must run after printAllButton has been looked up above, because the listener is attached
        // to that field.
        handleOnPrintAllClick();

        return view;
    }

    /**
     * Attach an on click listener to the 'Print all' button, and request the release all jobs AsyncTask to be executed.
     */
    private void handleOnPrintAllClick()
    {
        printAllButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker())
        {
            @Override
            public void onViewSingleClick(View v)
            {
                logger.debug("Pressed Print all");
                // The thread pool executor lets the release run alongside other AsyncTasks, such
                // as the count task, instead of waiting behind them on the default serial
                // executor.
                new ReleaseAllJobsTask(MainMenuFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Request the get print count async task to be started.
     */
    private void displayHeldPrintJobsOverview()
    {
        new GetPrintJobCountTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Show or hide the 'Retrieving print jobs overview' section.
     *
     * @param displayProgressOnly show or hide the 'Retrieving print jobs overview' section
     */
    private void displayGetPrintJobCountProgress(boolean displayProgressOnly)
    {
        // Print-all shows only once the count is on screen and configuration allows release-all;
        // with displayProgressOnly true it is GONE whatever the configuration says.
        if (!displayProgressOnly && SystemConfig.getInstance().isReleaseAllAllowed())
        {
            printAllButton.setVisibility(View.VISIBLE);
        }
        else
        {
            printAllButton.setVisibility(View.GONE);
        }
        // Header and progress indicator always take opposite visibilities, so exactly one of them
        // is shown.
        headerText.setVisibility(displayProgressOnly ? View.GONE : View.VISIBLE);
        retrievingPrintJobsProgress.setVisibility(displayProgressOnly ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReleasePrintJobsTaskStarted()
    {
        showProgressSpinnerScreen();
    }

    @Override
    public void onReleasePrintJobsTaskCompleted(Boolean result)
    {
        // The spinner is hidden before branching so it is never left up, whether the fragment is
        // active or not.
        hideProgressSpinnerScreen();
        if (isActiveFragment())
        {
            // Release job was successful (no errors). Re-fetch the list of print jobs and update the header text
            if (Boolean.TRUE.equals(result))
            {
                // Runs only for Boolean.TRUE; a false or null result leaves the header showing the
                // old count.
                displayHeldPrintJobsOverview();
            }
        }
        else
        {
            // No longer the active fragment so pop off the back stack to next instance (which should be this fragment)
            popBackStackToThisFragment();
        }
    }

    @Override
    public void onPmitcReleasePrintJobsTaskCompleted(ReleaseResponse releaseResponse)
    {
        // A response with dialogs is shown through ReleaseDialogUi, and the reference is stored
        // for dismissal in onDestroy.
        if (releaseResponse.hasDialogs())
        {
            pmitcReleaseDialogUi = new ReleaseDialogUi(releaseResponse, this);
            pmitcReleaseDialogUi.display();
        }

        // Dialogs count as an unfinished release: passing false skips the re-count, while a
        // response without dialogs passes true and refreshes the header if this fragment is
        // active.
        onReleasePrintJobsTaskCompleted(!releaseResponse.hasDialogs());
    }

    @Override
    public void onReleasePrintJobsTaskCancelled()
    {
        // Pops back to this fragment before hiding the spinner, the reverse of the order used in
        // onReleasePrintJobsTaskCompleted.
        popBackStackToThisFragment();
        hideProgressSpinnerScreen();
    }

    public void onGetPrintJobCountTaskStarted()
    {
        displayGetPrintJobCountProgress(true);
    }

    public void onGetPrintJobCountTaskCompleted(int heldJobsCount)
    {
        String content = getPendingJobsText(heldJobsCount);
        // The text goes through Html.fromHtml, so markup in the plural resource is rendered rather
        // than shown literally.
        headerText.setText(Html.fromHtml(content));
        // This call sets print-all from configuration alone; the statement below narrows it by
        // count. For example, with 0 jobs and release-all allowed, the button is first set VISIBLE
        // and then GONE.
        displayGetPrintJobCountProgress(false);

        // printAllButton visibility depends on the release all allowed configuration and if there are print jobs pending
        printAllButton.setVisibility(heldJobsCount > 0 && SystemConfig.getInstance().isReleaseAllAllowed()
                ? View.VISIBLE : View.GONE);
    }

    private String getPendingJobsText(int heldJobsCount)
    {
        // getQuantityString picks the plural form from heldJobsCount and also uses it as the
        // format argument, so a count of 1 selects the singular form and fills in 1.
        String content = getResources().getQuantityString(R.plurals.printJobsPending, heldJobsCount, heldJobsCount);

        // In PMITC mode the text is shown without bold tags
        if (Controller.getInstance().getAppMode() == AppMode.PMITC)
        {
            // The regex matches both the opening and the closing bold tag, so text such as
            // "<b>5</b> jobs" becomes "5 jobs" before Html.fromHtml renders it.
            content = content.replaceAll("</?b>", "");
        }

        return content;
    }

    public void onGetPrintJobCountTaskCancelled()
    {
        displayGetPrintJobCountProgress(false);
    }

    public void onAccountSelectionForReleaseRequired(int jobCount, List<String> shortendAccountList)
    {
        // The spinner is hidden before the account selection screen opens, and the list size is
        // passed as the number of accounts to choose from.
        hideProgressSpinnerScreen();
        PrintReleaseAccountSelection.start(this, new SaveSelectedAccountOnPrintListener(this, shortendAccountList),
                jobCount, shortendAccountList.size());
    }

    @Override
    public boolean shouldSkipBackStack()
    {
        return false;
    }

    private void setDeviceFunctionsLabel(View view)
    {
        TextView titleText = view.findViewById(R.id.deviceFunctionsButton);
        // A null, empty or whitespace-only configured label fails isNotBlank and leaves the
        // layout's text in place.
        String configValue = Controller.getInstance().getDeviceSpecificConfig().getDeviceFunctionsLabel();
        if (StringUtils.isNotBlank(configValue))
        {
            titleText.setText(configValue);
        }
    }

    @Override
    public void onUpdatePrintJobsTaskStarted()
    {
        showProgressSpinnerScreen();
    }

    @Override
    public void onUpdatePrintJobsTaskCompleted()
    {
        hideProgressSpinnerScreen();
        // A finished update always chains into a release-all task, which reports back through the
        // release callbacks above.
        new ReleaseAllJobsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onUpdatePrintJobsTaskCancelled()
    {
        hideProgressSpinnerScreen();
    }

    @Override
    public void onDestroy()
    {
        // super.onDestroy runs first; then any dialog from the last release response is dismissed
        // so it does not outlive the fragment.
        super.onDestroy();

        // Dismiss any pmitc release dialog that is still shown
        if (pmitcReleaseDialogUi != null)
        {
            pmitcReleaseDialogUi.dismiss();
        }
    }
}
