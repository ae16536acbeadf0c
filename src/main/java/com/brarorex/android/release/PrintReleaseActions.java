package com.brarorex.android.release;

import java.util.Set;

/**
 * Declares the callbacks through which the print release views hand on the actions
 * performed in them.
 */
interface PrintReleaseActions {

    /**
     * The ids come as a set, so each job is acted on at most once.
     */
    void onPrintSelectedPrintJobs(Set<String> printJobIds);

    void onDeleteSelectedPrintJobs(Set<String> printJobIds);

    void onRequestPrintJobDetails(PrintJobListItem printJob);

    /**
     * isInvoiced is a boxed Boolean and so may be null.
     */
    void onUpdatePrintJob(String printJobId, String accountId, String comment, Boolean isInvoiced);

    void onPrintJobSelectionChanged();

    void onDismissPrintJobDetails();
}
