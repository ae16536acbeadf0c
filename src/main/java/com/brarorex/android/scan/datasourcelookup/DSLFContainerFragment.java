/*
 * Hosts a DSLFFragment inside this fragment's child container and hands it the lookup view id, the
 * field label, the enclosing scan fragment and this fragment's own arguments. The id and label
 * arrive through the two-argument constructor and are written to the saved instance state. After
 * the framework recreates the fragment with the no-argument constructor, they are read back before
 * the child is shown. A new child is created each time the view is created.
 */
package com.brarorex.android.scan.datasourcelookup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.common.FragmentUtils;
import com.brarorex.android.scan.InnerScanFragment;

/**
 * A fragment that handles calls to the data source lookup field view.
 */
public class DSLFContainerFragment extends InnerScanFragment {
    /**
     * Both values are saved under the keys "dslfViewId" and "fieldLabel" in onSaveInstanceState
     * and read back in onViewCreated; a restored value falls back to "" when its key is absent.
     */
    private String dslfViewId;
    private String fieldLabel;

    public DSLFContainerFragment() {
    }

    public DSLFContainerFragment(final String dslfViewId, final String fieldLabel) {
        this.dslfViewId = dslfViewId;
        this.fieldLabel = fieldLabel;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_scan,
                                           container,
                                           false);

        // Without a scan action the child would have no fields to fill, so the flow restarts with
        // an error message; the inflated view is still returned.
        if (parent.getScanAction() == null) {
            logger.error("No scan action set");
            restartDueToError(getString(R.string.error),
                              getString(R.string.errorNoScanAction));
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) { // restoring
            logger.debug("DSLFContainerFragment is being recreated, restore member variables");
            dslfViewId = savedInstanceState.getString("dslfViewId", "");
            fieldLabel = savedInstanceState.getString("fieldLabel", "");
        }
        // Runs after any restore, so the child gets the saved id and label rather than the unset
        // fields of a recreated instance.
        showDSLFFragment(dslfViewId, fieldLabel);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("dslfViewId", dslfViewId);
        outState.putString("fieldLabel", fieldLabel);
    }

    private void showDSLFFragment(final String dslfViewId, final String fieldLabel) {
        final DSLFFragment dslfFragment = new DSLFFragment(dslfViewId, fieldLabel, parent);
        logger.debug("-> {}", dslfFragment.getIdentifier());
        dslfFragment.setArguments(getArguments());

        // The child transaction is deferred until the fragment is in the foreground instead of
        // being run at once.
        runWhenInForeground(() -> FragmentUtils.performFragmentTransaction(R.id.viewContainer,
                                                                           dslfFragment,
                                                                           getChildFragmentManager(),
                                                                           false));
    }
}
