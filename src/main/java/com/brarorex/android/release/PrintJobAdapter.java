/*
 * Shows print jobs as RecyclerView rows with name, page count, price and a selection checkbox;
 * tapping a row toggles that job's selection and tapping its info button toggles which single job
 * shows details. Selection is stored on each PrintJobListItem, while the job showing details is
 * held by the adapter and matched by equals. refreshPrintJobs swaps in a new list, carries
 * selection over by job id, keeps or clears the details job, and then reports both states to the
 * listener. setNoHeldPrintJobsPlaceholder must be called before the first row is created or the
 * first refresh, since both use the placeholder without a null check.
 */
package com.brarorex.android.release;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainApplication;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the list of print jobs.
 */
class PrintJobAdapter extends RecyclerView.Adapter<PrintJobAdapter.ViewHolder> {
    
    /**
     * refreshPrintJobs and setSelectionOfAll check this for null, but the row click handlers call
     * it without a check.
     */
    private final PrintReleaseActions listener;
    /**
     * Handed to every row's click listener, so all rows share one single-click check.
     */
    private final SingleClickChecker singleClickChecker;

    /**
     * Shown only while the list is empty; stays null until setNoHeldPrintJobsPlaceholder is
     * called.
     */
    private View noHeldPrintJobsPlaceholder;
    
    /**
     * Adapter positions index straight into this list; it is replaced in place by refreshPrintJobs
     * and shrunk by removeJobs.
     */
    private final List<PrintJobListItem> printJobs = new ArrayList<>();
    
    /**
     * The one job whose details are open, or null when none; compared by equals, so an equal item
     * from a later refresh counts as the same job.
     */
    @Nullable private PrintJobListItem jobShowingDetails;
    
    PrintJobAdapter(PrintReleaseActions listener, SingleClickChecker singleClickChecker) {
        this.listener = listener;
        this.singleClickChecker = singleClickChecker;
    }

    @Override
    public PrintJobAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_print_job, parent, false);

        // A row is only created when there is at least one item to show, so the empty-list
        // placeholder is hidden here.
        noHeldPrintJobsPlaceholder.setVisibility(View.GONE);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PrintJobAdapter.ViewHolder holder, int position) {
        final Context context = holder.view.getContext();

        final PrintJobListItem item = printJobs.get(position);
        
        holder.nameLabel.setText(item.getName());

        final int numPages = item.getNumPages();
        // The count both picks the plural form and fills the format argument, so 1 gives the
        // singular wording and 3 the plural wording with 3 in it.
        String pagesString = context.getResources().getQuantityString(
                R.plurals.numPages, numPages, numPages);
        holder.numPagesLabel.setText(pagesString);
        holder.priceLabel.setText(item.getFormattedCost());

        holder.selectionCheckBox.setChecked(item.isSelected());
        
        // Highlights only the row equal to the job whose details are open; every other row is
        // reset to not activated.
        holder.view.setActivated(item.equals(jobShowingDetails));
        
        // On small screens the labels keep whatever visibility they already have.
        if (!MainApplication.isSmallScreen()) {
            // Unless the screen is small, hide the pages and price labels while job details are
            // showing so the job name gets as much horizontal space as possible.
            if (jobShowingDetails != null) {
                holder.numPagesLabel.setVisibility(View.GONE);
                holder.priceLabel.setVisibility(View.GONE);
            } else {
                holder.numPagesLabel.setVisibility(View.VISIBLE);
                holder.priceLabel.setVisibility(View.VISIBLE);
            }
        }
        
        // A new listener is set on each bind, so it always acts on the item bound to this holder
        // now, not on one bound before recycling.
        holder.view.setOnClickListener(new OnViewSingleClickListener(singleClickChecker) {
            @Override
            public void onViewSingleClick(View v) {
                // The flag lives on the item rather than the checkbox, so it survives row
                // recycling and is read back by onBindViewHolder.
                item.setSelected(!item.isSelected());

                // Uses the holder's current position rather than the bind-time position, which may
                // be stale if rows were removed since.
                notifyItemChanged(holder.getAdapterPosition());
                listener.onPrintJobSelectionChanged();
            }
        });

        holder.getJobDetailsButton.setOnClickListener(new OnViewSingleClickListener(singleClickChecker) {
            @Override
            public void onViewSingleClick(View v) {
                // If same item has been tapped: hide details
                if (item.equals(jobShowingDetails)) {
                    // Closing details on a second tap of the same job's info button.
                    jobShowingDetails = null;
                    listener.onDismissPrintJobDetails();
                } else {
                    // Opening details for another job replaces any job showing details, so at most
                    // one is open.
                    jobShowingDetails = item;
                    listener.onRequestPrintJobDetails(item);
                }

                // Refresh all rows so the activated state of every item is updated.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return printJobs.size();
    }
    
    public void setNoHeldPrintJobsPlaceholder(View noHeldPrintJobsPlaceholder) {
        this.noHeldPrintJobsPlaceholder = noHeldPrintJobsPlaceholder;
    }

    /**
     * Refreshes the list of print jobs to display.
     * 
     * Will attempt to preserve selection of any items that are already in the adapter.
     * 
     * @param printJobs
     *            a list of print jobs to display.
     */
    void refreshPrintJobs(List<PrintJobListItem> printJobs) {

        // Remember selection
        Set<String> selectedJobIds = getSelectedJobIds();

        // The parameter shadows the field here, so the loop below walks the new list, whose items
        // are now also the adapter's items.
        this.printJobs.clear();
        this.printJobs.addAll(printJobs);

        // Restore selection
        boolean itemShowingDetailsStillExists = false;
        for (PrintJobListItem job : printJobs) {
            // Only sets selection and never clears it, so a new item that arrives already selected
            // stays selected even if its id was not selected before.
            if (selectedJobIds.contains(job.getId())) {
                job.setSelected(true);
            }

            // Keep the details of this job showing
            if (job.equals(jobShowingDetails)) {
                itemShowingDetailsStillExists = true;
                // Swaps in the new equal instance so later equals checks and the listener get the
                // current object.
                jobShowingDetails = job;
            }
        }

        // Make sure job details are closed if this job does not exist anymore
        if (!itemShowingDetailsStillExists) {
            // Clears details when the job is gone, including when the list is empty.
            jobShowingDetails = null;
        }

        // Update list
        notifyDataSetChanged();
        
        // Show e.g. "no held print jobs footer"
        noHeldPrintJobsPlaceholder.setVisibility(printJobs.isEmpty() ? View.VISIBLE: View.GONE);

        // Notify the listener
        if (listener != null) {
            // Selection may have changed, since jobs that vanished lose their selection.
            listener.onPrintJobSelectionChanged();

            // Re-open job details if they were open
            if (itemShowingDetailsStillExists) {
                listener.onRequestPrintJobDetails(jobShowingDetails);
            } else {
                listener.onDismissPrintJobDetails();
            }
        }
    }
    
    /**
     * Clears the adapter's details state and redraws rows without calling the listener.
     */
    void dismissJobDetails() {
        jobShowingDetails = null;

        notifyDataSetChanged();
    }
    
    /**
     * Totals are taken from the current items at call time, not kept up to date afterwards.
     */
    SelectedPrintJobsOverview getSelectedJobsOverview() {
        return new SelectedPrintJobsOverview(printJobs);
    }

    Set<String> getSelectedJobIds() {
        final Set<String> selectedJobIds = new HashSet<>();
        for (PrintJobListItem job: printJobs) {
            if (job.isSelected()) {
                selectedJobIds.add(job.getId());
            }
        }
        return selectedJobIds;
    }
    
    boolean areAllSelected() {
        // True for an empty list (0 == 0); false if two jobs share an id, since the set then
        // counts fewer ids than jobs.
        return getSelectedJobIds().size() == printJobs.size();
    }
    
    boolean areAnySelected() {
        return getSelectedJobIds().size() > 0;
    }

    /**
     * Sets every item to the given state, redraws all rows, then tells the listener once.
     */
    void setSelectionOfAll(boolean isSelected) {
        for (PrintJobListItem job: printJobs) {
            job.setSelected(isSelected);
        }

        notifyDataSetChanged();
        
        if (listener != null) {
            listener.onPrintJobSelectionChanged();
        }
    }

    /**
     * Removes only the first job matching each id and ignores ids not present; each removal is
     * reported at its own index, so later indices shift correctly. It does not update the
     * placeholder, details state or listener.
     */
    synchronized void removeJobs(Set<String> jobIds) {
        for (String jobId : jobIds) {
            for (int i = 0; i < printJobs.size(); i++) {
                if (jobId.equals(printJobs.get(i).getId())) {
                    printJobs.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }
    
    /**
     * Looks up the row's child views once so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        final CheckBox selectionCheckBox;
        final TextView nameLabel;
        public final TextView numPagesLabel;
        public final TextView priceLabel;
        final ImageButton getJobDetailsButton;

        ViewHolder(View view) {
            super(view);
            this.view = view;
            selectionCheckBox = (CheckBox) view.findViewById(R.id.selectionCheckbox);
            nameLabel = (TextView) view.findViewById(R.id.jobNameLabel);
            numPagesLabel = (TextView) view.findViewById(R.id.numPagesLabel);
            priceLabel = (TextView) view.findViewById(R.id.priceLabel);
            getJobDetailsButton = (ImageButton) view.findViewById(R.id.getInfoButton);
        }

        @Override
        public String toString() {
            // Adds the job name to help identify the row in logs.
            return super.toString() + " '" + nameLabel.getText() + "'";
        }
    }

    /**
     * Provides an overview of the selected print jobs.
     */
    class SelectedPrintJobsOverview {
        private int numberOfJobs;
        private int numberOfPages;
        private double totalCost;

        /**
         * @param allPrintJobs
         *            a list of print jobs to analyse. Only the selected jobs will be considered.
         */
        SelectedPrintJobsOverview(List<PrintJobListItem> allPrintJobs) {
            // Unselected jobs are skipped, so no selection gives zeros; e.g. selected jobs of 3
            // and 5 pages costing 1.5 and 2.0 give 2 jobs, 8 pages, 3.5.
            for (PrintJobListItem job : allPrintJobs) {
                if (job.isSelected()) {
                    this.numberOfJobs++;
                    this.numberOfPages += job.getNumPages();
                    this.totalCost += job.getCost();
                }
            }
        }

        int getNumberOfJobs() {
            return numberOfJobs;
        }

        int getNumberOfPages() {
            return numberOfPages;
        }

        double getTotalCost() {
            return totalCost;
        }
    }
}
