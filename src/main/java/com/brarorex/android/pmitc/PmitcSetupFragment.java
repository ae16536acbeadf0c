/*
 * Loads the list of data center regions in the background, shows them in a dropdown, and when the
 * user presses start, saves the chosen region's compatibility and printer gateway addresses and
 * ports into the PmitcAuth cache. It then creates the services for that region and replaces itself
 * with LinkingFragment. Once loaded, the dropdown starts with a grey placeholder prompt at
 * position 0 that cannot be picked, so the start button is enabled only for a real region. Tapping
 * the logo ten times switches to the staging region list and reloads it. A failed load shows a
 * dialog whose retry button starts the load again.
 */
package com.brarorex.android.pmitc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.common.ToastWrapper;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.datacenterregionalization.DataCenterRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Initial page on PMITC setup, displays a list of data centers, user selects one, and it goes to LinkingFragment
 */
public class PmitcSetupFragment extends TopLevelFragment {

    /**
     * Regions from the last accepted fetch, replaced only on the UI thread. Adapter item i + 1
     * shows region i, because the placeholder takes index 0. The start handler matches regions by
     * name, not by position.
     */
    private List<DataCenterRegion> dataCenters = new ArrayList<>();

    private Spinner dataCenterDropdown;
    private View startButton;
    private View dataLoadingProgress;

    /**
     * Counts logo taps and is never reset; the staging flag below, once set, stays set and also
     * decides which fetch result is accepted.
     */
    private int logoClickCount;
    private boolean enableStagingDataCenters;
    private final int ENABLE_STAGING_CLICK_COUNT = 10;

    /**
     * Adapter index of the placeholder prompt, used both to grey it out and to keep it from being
     * selected.
     */
    private final int POSITION_START = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_pmitc_setup, container, false);

        startButton = contentView.findViewById(R.id.pmitcSetupStartButton);
        dataLoadingProgress = contentView.findViewById(R.id.dataLoadingProgress);

        // Stays disabled until the selection listener sees a position other than the placeholder.
        startButton.setEnabled(false);
        startButton.setOnClickListener(v -> displayLinkingFragment());

        initializeDataCenterDropdown(contentView);

        contentView.findViewById(R.id.pmitcLogo).setOnClickListener(v -> {
            // Only the tap that first reaches the threshold reloads. For example, on tap 10 the
            // count is 10, which is at least 10, and the flag is false, so the list reloads; on
            // tap 11 the flag is already true, so nothing happens.
            if (++logoClickCount >= ENABLE_STAGING_CLICK_COUNT &&
                !enableStagingDataCenters) {
                enableStagingDataCenters = true;
                populateDataCenterOptions();
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first load runs here, after onCreateView has assigned the views that
        // populateDataCenterOptions shows and hides.
        populateDataCenterOptions();
    }

    @Override
    protected boolean isToolbarVisible() {
        return false;
    }

    private void initializeDataCenterDropdown(View rootView) {
        dataCenterDropdown = rootView.findViewById(R.id.pmitcSetupDataCenterDropdown);
        dataCenterDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the placeholder at position 0 disables start; any region enables it.
                PmitcSetupFragment.this.startButton.setEnabled(position != POSITION_START);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Purposely blank
            }
        });

        // Starts with no items; populateDataCenterOptions fills it later by casting the spinner's
        // adapter back to ArrayAdapter.
        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.setup_region_dropdown_preview, new ArrayList<>()) {

            View greyOutHint(View view, int position, boolean isPreview) {
                TextView tv = (TextView) view;
                // The placeholder row is grey, and every region row is white.
                tv.setTextColor(position == POSITION_START ? Color.GRAY : Color.WHITE);
                if (isPreview) {
                    // Only the closed spinner view, which comes from getView, gets the 40-pixel
                    // left padding; rows in the open list keep the padding from their layout.
                    tv.setPadding(40, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return greyOutHint(super.getDropDownView(position, convertView, parent), position, false);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return greyOutHint(super.getView(position, convertView, parent), position, true);
            }

            @Override
            public boolean isEnabled(int position) {
                // Marking the placeholder as disabled stops it from being chosen from the open
                // list.
                return position != POSITION_START;
            }
        };
        spinnerAdapter.setDropDownViewResource(R.layout.setup_region_select_item);

        dataCenterDropdown.setAdapter(spinnerAdapter);
        dataCenterDropdown.setSelection(0);
    }

    private void populateDataCenterOptions() {
        // The controls are hidden while loading, so the user cannot start with a list that is
        // about to be replaced.
        dataCenterDropdown.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        dataLoadingProgress.setVisibility(View.VISIBLE);

        // Snapshot of the staging flag when the load starts; the result is compared with the
        // current flag once it returns.
        final boolean staging = enableStagingDataCenters;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final List<DataCenterRegion> regions;
            try {
                // Runs on the shared AsyncTask pool, off the UI thread. Any exception routes to
                // the failure dialog and leaves the controls hidden behind the progress view.
                regions = Controller.getInstance().getLinkingService().getDataCenters(staging).getRegions();
            } catch (Exception e) {
                logger.error("Failed to fetch the list of available regions", e);
                runOnUiThread(() -> handleFetchDataCentreOptionsFailure(e));
                return;
            }

            runOnUiThread(() -> {
                // A list fetched before staging was turned on is dropped; the newer load replaces it.
                if (staging != enableStagingDataCenters) {
                    return;
                }
                // Only a result whose staging flag still matches gets here, so a slower
                // normal-list fetch cannot overwrite the staging list.
                dataCenters = regions;
                dataCenterDropdown.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                dataLoadingProgress.setVisibility(View.GONE);

                ArrayAdapter<String> adapter = (ArrayAdapter) dataCenterDropdown.getAdapter();
                // Clearing and then adding the placeholder first keeps the prompt at index 0 and
                // region i at index i + 1.
                adapter.clear();
                // Add placeholder prompt at start
                adapter.add(getContext().getResources().getString(R.string.pmitcSetupSelectDataCenterRegionPlaceholder));

                for (DataCenterRegion dc : dataCenters) {
                    adapter.add(dc.getRegionName());
                }
            });
        });
    }

    /**
     * Shows a modal dialog titled with the network error string; the body is the two parts from
     * ConnectionErrorMessage joined by a blank line. Try again reruns the load with whatever the
     * staging flag is at that moment.
     */
    private void handleFetchDataCentreOptionsFailure(Exception e) {
        final Context context = getContext();
        final OnDialogSingleClickListener onTryAgainClicked = new OnDialogSingleClickListener() {
            @Override
            public void onDialogSingleClick(DialogInterface dialog, int which) {
                populateDataCenterOptions();
            }
        };

        final Pair<String, String> pair = ConnectionErrorMessage.getErrorMessage(e, getContext());
        new PaperCutAlertDialogBuilder(context).showAutoDismissModalDialog(
                context.getString(R.string.pmitcNetworkError),
                pair.first + "\n\n" + pair.second,
                R.string.tryAgain,
                onTryAgainClicked
        );
    }

    private void displayLinkingFragment() {
        // Disabled at once to block repeated taps while the region is stored; after the early
        // return below it stays off until the selection changes again.
        startButton.setEnabled(false);
        String selectedItem = dataCenterDropdown.getSelectedItem().toString();

        // The cache is loaded before the region fields are set, and is saved only when a region
        // name matches.
        PmitcAuth.getInstance().loadCache();
        final PmitcAuth pmitcAuth = PmitcAuth.getInstance();

        // Matches the selected text against region names, ignoring case; the first match wins.
        for (DataCenterRegion regionKey : dataCenters) {
            if (selectedItem.equalsIgnoreCase(regionKey.getRegionName())) {
                // save selected region into the cache
                pmitcAuth.setRegionCompatibilityURL(regionKey.getCompatibilityURL());
                pmitcAuth.setRegionCompatibilityPort(Integer.toString(regionKey.getCompatibilityPort()));
                pmitcAuth.setRegionPrinterAppGWURL(regionKey.getPrinterAppGWURL());
                // Ports are cached as strings; the gateway port is parsed back with
                // Integer.parseInt when the services are created below.
                pmitcAuth.setRegionPrinterAppGWPort(Integer.toString(regionKey.getPrinterAppGWPort()));
                pmitcAuth.saveCache();

                logger.info("saving selected region into cache: {}", regionKey.getRegionName());
                break;
            }
        }

        // check if the region was selected
        if (!pmitcAuth.isRegionSelected()) {
            // With no region stored, the user stays on this page with only a toast.
            logger.info("region is not selected, cannot go to the linking screen");

            ToastWrapper.show(getActivity(), "Please select a region before linking");
            return;
        }

        // create pmitc services for selected region
        Controller.getInstance().createPmitcServices(
                pmitcAuth.getRegionPrinterAppGWURL(),
                Integer.parseInt(pmitcAuth.getRegionPrinterAppGWPort()));

        //Replace this fragment with the Linking fragment
        showFragment(new LinkingFragment());
    }
}
