/*
 * Shows the account details and the available scan actions in a two-column grid, and turns a tap
 * on an action into a scan. A tap launches GetScanActionDetailsTask for the parent's account on
 * the thread pool. The started callback shows a progress spinner. The completed callback hides the
 * spinner, stores the action on the parent, and then either starts the scan at once or opens the
 * details screen.
 */
package com.brarorex.android.scan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.common.DividerItemDecoration;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the available scan actions in a grid for the user to choose from.
 */
public class ScanActionsFragment extends InnerScanFragment implements ScanActionViewAdapter.ScanActionClickListener {

    /**
     * Column count passed to the grid layout manager.
     */
    private static final int NUM_COLUMNS = 2;

    private List<ScanAction> scanActions;

    /**
     * Keeps its own copy of the list. It must be called before the view is created, because
     * onCreateView hands this list to the adapter.
     */
    public void setScanActions(List<ScanAction> scanActions) {
        this.scanActions = new ArrayList<>(scanActions);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_actions, container, false);

        RecyclerView scanActionsList = (RecyclerView) view.findViewById(R.id.list_scan_actions);
        AccountDetailsView accountDetails = (AccountDetailsView) view.findViewById(R.id.accountDetails);

        ScanActionViewAdapter scanActionViewAdapter = new ScanActionViewAdapter(this, getSingleClickChecker());
        FragmentActivity activity = getActivity();

        // Without an activity, the dividers and the grid layout manager are skipped and only a
        // warning is logged. With an activity, dividers are added only in MF mode.
        if (activity == null) {
            logger.warn("No activity to add item decoration");
        } else if (Controller.getInstance().getAppMode() == AppMode.MF) {
            scanActionsList.addItemDecoration(new DividerItemDecoration(activity, 1));
            scanActionsList.addItemDecoration(new DividerItemDecoration(activity, 0));
        }

        scanActionsList.setAdapter(scanActionViewAdapter);

        if (activity == null) {
            logger.warn("No activity to set layout manager");
        } else {
            scanActionsList.setLayoutManager(new GridLayoutManager(activity, NUM_COLUMNS));
        }

        // Fills the header from the parent's account details, then loads the stored actions into
        // the adapter.
        accountDetails.setAccountDetails(parent.getAccountDetails());
        scanActionViewAdapter.setScanActions(scanActions);

        return view;
    }

    @Override
    public void scanActionClicked(ScanAction scanAction) {
        // The details request runs on the thread pool rather than the main thread.
        new GetScanActionDetailsTask(this, parent.getAccountId(), scanAction).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void onGetScanActionDetailsTaskStarted() {
        showProgressSpinnerScreen();
    }

    /**
     * A one-click action starts scanning immediately with the stored action; any other action
     * opens the details screen.
     */
    void onGetScanActionDetailsTaskCompleted(ScanAction scanAction) {
        hideProgressSpinnerScreen();

        parent.setScanAction(scanAction);

        if (scanAction.isOneClickScanAction()) {
            parent.startScan();
        } else {
            parent.displayScanDetails();
        }
    }
}
