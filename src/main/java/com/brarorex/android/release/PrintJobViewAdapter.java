/*
 * Backs a RecyclerView list of print jobs: each item is bound to a row with a checkbox, name,
 * description, printed time and a details button. The selection flag lives on the items
 * themselves, so tapping a row flips it and tells the listener. refreshPrintJobs swaps in a new
 * list and carries selection over by job id. removeSelectedJobs drops the selected items with a
 * removal notice per row. Both of these then pass the listener a read-only view of the list.
 */
package com.brarorex.android.release;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.TintedCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the state of all print jobs in the current list
 */
class PrintJobViewAdapter extends RecyclerView.Adapter<PrintJobViewAdapter.PrintJobViewHolder> {
    private static final Logger logger = LoggerFactory.getLogger(PrintJobViewAdapter.class);
    /**
     * Receives selection changes, requests for a job's details, and the updated job list.
     */
    private final PrintJobListActionListener listener;
    /**
     * Row positions index straight into this list, so every change to it must be followed by a
     * notify call.
     */
    private final List<PrintJobListItem> printJobs = new ArrayList<>();

    PrintJobViewAdapter(PrintJobListActionListener listener) {
        this.listener = listener;
    }

    @Override
    public PrintJobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_print_job, parent, false);
        return new PrintJobViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PrintJobViewHolder holder, int position) {
        PrintJobListItem printJob = printJobs.get(position);
        holder.nameLabel.setText(printJob.getDocumentName());
        setJobDetailsBtnContentDescription(holder.getJobDetailsButton, printJob.getDocumentName());
        holder.description.setText(printJob.getDescription());
        holder.printedTime.setText(printJob.getRelativePrintedTime());
        holder.selectionCheckBox.setChecked(printJob.isSelected());
        // The lambda keeps the item bound at this moment, so a recycled holder is rewired on each
        // bind. It updates the checkbox directly instead of asking for a rebind.
        holder.itemView.setOnClickListener(v -> {
            printJob.setSelected(!printJob.isSelected());
            holder.selectionCheckBox.setChecked(printJob.isSelected());
            listener.onPrintJobSelectionChanged();
        });
        holder.getJobDetailsButton.setOnClickListener(v -> listener.onRequestPrintJobDetails(printJob));
    }

    private void setJobDetailsBtnContentDescription(View getJobDetailsButton, String documentName) {
        // The document name goes into the description so accessibility services can tell each
        // row's details button apart.
        String jobDetailsText = getJobDetailsButton.getResources().getString(R.string.jobDetails, documentName);
        getJobDetailsButton.setContentDescription(jobDetailsText);
    }

    @Override
    public int getItemCount() {
        return printJobs.size();
    }

    void refreshPrintJobs(List<PrintJobListItem> jobs) {
        logger.debug("Print job list refreshed");
        // Ids are read before the clear because selection is stored on the old items. New items
        // whose id matches are marked selected; the rest keep whatever flag they arrived with.
        List<String> selectedIds = getSelectedJobIds();

        printJobs.clear();
        printJobs.addAll(jobs);
        for (PrintJobListItem processedJob : jobs) {
            if (selectedIds.contains(processedJob.getId())) {
                processedJob.setSelected(true);
            }
        }
        this.notifyDataSetChanged();
        notifyJobListChanged();
    }

    private void notifyJobListChanged() {
        // A read-only wrapper, so the listener can read the jobs but cannot change the adapter's
        // list.
        listener.onPrintJobListChanged(Collections.unmodifiableList(printJobs));
    }

    SelectedPrintJobs getSelectedJobs() {
        return new SelectedPrintJobs(printJobs);
    }

    List<String> getSelectedJobIds() {
        List<String> selectedIds = new ArrayList<>();
        for (PrintJobListItem printJob : printJobs) {
            if (printJob.isSelected()) {
                selectedIds.add(printJob.getId());
            }
        }
        return selectedIds;
    }

    /**
     * Sets every item's flag and rebinds all rows, so each checkbox shows the new state.
     */
    void setSelectionOfAll(boolean isSelected) {
        for(PrintJobListItem printJob: printJobs){
            printJob.setSelected(isSelected);
        }
        this.notifyDataSetChanged();
        listener.onPrintJobSelectionChanged();
    }

    synchronized void removeSelectedJobs() {
        logger.debug("Removing selected jobs from list");
        // index counts original positions and removed counts deletions made so far; their
        // difference is the row's position in the list as it now stands.
        int index = 0, removed = 0;
        for (Iterator<PrintJobListItem> iterator = printJobs.iterator(); iterator.hasNext(); ) {
            PrintJobListItem printJob = iterator.next();
            if (printJob.isSelected()) {
                iterator.remove();
                // For example, with selected items at original positions 1 and 3, the calls are
                // notifyItemRemoved(1) and then notifyItemRemoved(3 - 1 = 2).
                this.notifyItemRemoved(index - removed);
                removed++;
            }
            index++;
        }
        notifyJobListChanged();
    }

    /**
     * Collects ids that are selected and also report no account; if nothing is selected, the list
     * is empty.
     */
    List<String> getSelectedJobIdsWithoutAccount() {
        List<String> withoutAccountDetails = new ArrayList<>();
        for (PrintJobListItem printJob : printJobs) {
            if(printJob.isSelected() && !printJob.hasAccount()){
                withoutAccountDetails.add(printJob.getId());
            }
        }
        return withoutAccountDetails;
    }

    static class PrintJobViewHolder extends RecyclerView.ViewHolder {
        final TintedCheckBox selectionCheckBox;
        final TextView nameLabel;
        final TextView description;
        final TextView printedTime;
        final View getJobDetailsButton;

        /**
         * Views are looked up once here so that binding does no repeated findViewById calls.
         */
        PrintJobViewHolder(View view) {
            super(view);
            selectionCheckBox = (TintedCheckBox) view.findViewById(R.id.selectionCheckbox);
            nameLabel = (TextView) view.findViewById(R.id.jobNameLabel);
            description = (TextView) view.findViewById(R.id.jobDescription);
            printedTime = (TextView) view.findViewById(R.id.printedTime);
            getJobDetailsButton = view.findViewById(R.id.getInfoButton);
        }

        @Override
        public String toString() {
            // Adds the shown job name to the default text, so a holder can be told apart in log
            // output.
            return super.toString() + " '" + nameLabel.getText() + "'";
        }
    }
}
