/*
 * Takes a one-time snapshot of the selected items in a print job list when it is constructed: the
 * job count, total pages, summed cost, IDs, and whether any selected job has modifications. Later
 * changes to the items are not reflected.
 */
package com.brarorex.android.release;

import java.util.ArrayList;
import java.util.List;

class SelectedPrintJobs {
    private final int numberOfJobs;
    private final int numberOfPages;

    private final double totalCost;

    private final boolean allSelected;
    private final boolean hasModifications;

    private final List<String> jobIds = new ArrayList<>();

    SelectedPrintJobs(List<PrintJobListItem> printJobs) {
        int jobCount = 0;
        int pageCount = 0;
        double totalCost = 0;
        boolean hasModifications = false;

        for (PrintJobListItem item : printJobs) {
            if (item.isSelected()) {
                jobCount++;
                pageCount += item.getNumPages();
                totalCost += item.getCost();
                hasModifications |= item.hasModifications();
                jobIds.add(item.getId());
            }
        }
        this.numberOfJobs = jobCount;
        this.numberOfPages = pageCount;

        this.totalCost = totalCost;
        this.hasModifications = hasModifications;

        // The count check stops an empty list from counting as all selected, since 0 == 0. Three
        // of three selected gives true; zero items gives false.
        allSelected = numberOfJobs > 0 && numberOfJobs == printJobs.size();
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

    boolean areAllSelected() {
        return allSelected;
    }

    boolean areAnySelected() {
        return numberOfJobs > 0;
    }

    /**
     * Returns the internal list itself, so any change the caller makes also changes this snapshot.
     */
    List<String> getJobIds() {
        return jobIds;
    }

    boolean hasModifications() {
        return hasModifications;
    }
}
