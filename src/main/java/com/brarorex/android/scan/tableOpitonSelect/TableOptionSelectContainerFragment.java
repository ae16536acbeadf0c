/*
 * Hosts the table-option picker for a scan. It inflates the scan layout, restarts with an error
 * when the parent has no scan action, and then places a TableOptionSelectFragment into
 * R.id.viewContainer through the child fragment manager. The selection handler and
 * ScanTableOptionDetails come in through the two-argument constructor. They are written to the
 * saved-instance Bundle and read back in onViewCreated when the fragment is recreated, so the
 * child gets the current pair either way.
 */
package com.brarorex.android.scan.tableOpitonSelect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.common.FragmentUtils;
import com.brarorex.android.scan.InnerScanFragment;
import com.brarorex.device.scan.ScanTableOptionDetails;

public class TableOptionSelectContainerFragment extends InnerScanFragment {

    private static final String SELECTION_HANDLER_KEY = "TableOptionSelectContainerFragment_selectionHandler";

    private TableOptionSelectFragment.SelectionHandler selectionHandler;
    private ScanTableOptionDetails scanTableOptionDetails;

    /**
     * Android re-creates fragments through this public no-argument constructor, so both fields
     * stay null until onViewCreated restores them from the saved Bundle.
     */
    public TableOptionSelectContainerFragment() {

        this(null, null);
    }

    public TableOptionSelectContainerFragment(TableOptionSelectFragment.SelectionHandler selectionHandler, ScanTableOptionDetails scanTableOptionDetails) {

        this.selectionHandler = selectionHandler;
        this.scanTableOptionDetails = scanTableOptionDetails;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_scan, container, false);

        // The view is still returned after the error restart, so the rest of the lifecycle runs
        // with no scan action set.
        if (parent.getScanAction() == null) {

            logger.error("No scan action set");
            restartDueToError(getString(R.string.error), getString(R.string.errorNoScanAction));
        }

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {

            logger.debug("TableOptionSelectFragment is being recreated, restore member variables");
            // Recreation replaces the constructor values with the saved ones; this must happen
            // before showTableOptionSelectFragment, which reads both fields.
            scanTableOptionDetails = ScanTableOptionDetails.restore(savedInstanceState);
            selectionHandler = (TableOptionSelectFragment.SelectionHandler) savedInstanceState.getSerializable(SELECTION_HANDLER_KEY);
        }

        showTableOptionSelectFragment(scanTableOptionDetails);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The details must be non-null here. The handler can go into the Bundle as a Serializable
        // because SelectionHandler extends Serializable.
        scanTableOptionDetails.save(outState);
        outState.putSerializable(SELECTION_HANDLER_KEY, selectionHandler);
    }

    @Override
    protected String getTitle() {

        return scanTableOptionDetails.getLabel();
    }

    private void showTableOptionSelectFragment(ScanTableOptionDetails scanTableOptionDetails) {

        TableOptionSelectFragment fragment = new TableOptionSelectFragment(parent, selectionHandler, scanTableOptionDetails);
        logger.debug("-> {}", fragment.getIdentifier());

        // The child gets the same arguments Bundle as this container.
        fragment.setArguments(getArguments());
        // The transaction is deferred through runWhenInForeground rather than run at once.
        runWhenInForeground(() -> FragmentUtils.performFragmentTransaction(R.id.viewContainer, fragment, getChildFragmentManager(), false));
    }
}
