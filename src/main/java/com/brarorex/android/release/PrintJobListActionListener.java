package com.brarorex.android.release;

import java.util.List;

/**
 * Interface for components that wish to receive notification of print job selection changes.
 */
interface PrintJobListActionListener {

    /**
     * Notifies the selection of a single print job changed.
     */
    void onPrintJobSelectionChanged();

    /**
     * Notifies the list of active print jobs changed.
     *
     * @param activePrintJobs The updated list of active print jobs.
     */
    void onPrintJobListChanged(List<PrintJobListItem> activePrintJobs);

    /**
     * Notifies a request to show the details of a print job.
     *
     * @param printJob The print job whose details are requested.
     */
    void onRequestPrintJobDetails(PrintJobListItem printJob);
}
