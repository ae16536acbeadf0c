package com.brarorex.android.release;

import com.brarorex.android.common.AsyncTaskInvoker;

import java.util.List;

/**
 * Provides the methods to be called by {@link GetPrintJobsTask}
 */
public interface GetPrintJobsTaskInvoker extends AsyncTaskInvoker {

    /**
     * To be called to notify the start of {@link GetPrintJobsTask}
     */
    void onGetPrintJobsTaskStarted();

    /**
     * To be called to notify the completion of {@link GetPrintJobsTask}
     *
     * @param printJobListItems list containing the retrieved print jobs and their corresponding selection status.
     */
    void onGetPrintJobsTaskCompleted(List<PrintJobListItem> printJobListItems);

    /**
     * To be called if the execution of {@link GetPrintJobsTask} was cancelled
     */
    void onGetPrintJobsTaskCancelled();

}
