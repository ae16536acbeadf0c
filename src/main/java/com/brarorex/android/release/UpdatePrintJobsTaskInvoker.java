/*
 * Start, completion and cancellation callbacks for an UpdatePrintJobsTask that is not headless.
 */
package com.brarorex.android.release;

import com.brarorex.android.common.AsyncTaskInvoker;

public interface UpdatePrintJobsTaskInvoker extends AsyncTaskInvoker {

    void onUpdatePrintJobsTaskStarted();

    void onUpdatePrintJobsTaskCompleted();

    void onUpdatePrintJobsTaskCancelled();
}
