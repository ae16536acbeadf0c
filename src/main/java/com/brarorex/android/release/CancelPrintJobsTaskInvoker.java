package com.brarorex.android.release;

import com.brarorex.android.common.AsyncTaskInvoker;

/**
 * Provides the methods to be called by {@link CancelPrintJobsTask}
 */
public interface CancelPrintJobsTaskInvoker extends AsyncTaskInvoker {

    /**
     * To be called to notify the start of {@link CancelPrintJobsTask}
     */
    void onCancelPrintJobsTaskStarted();

    /**
     * To be called to notify the completion of {@link CancelPrintJobsTask}
     */
    void onCancelPrintJobsTaskCompleted();

    /**
     * To be called if the execution of {@link CancelPrintJobsTask} was cancelled
     */
    void onCancelPrintJobsTaskCancelled();

}
