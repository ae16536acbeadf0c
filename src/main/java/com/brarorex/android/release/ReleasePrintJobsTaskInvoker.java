/*
 * UI-side callbacks for a release task: start, completion with either a success flag or a PMITC
 * response, and cancellation.
 */
package com.brarorex.android.release;

import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;

public interface ReleasePrintJobsTaskInvoker extends AsyncTaskInvoker {

    void onReleasePrintJobsTaskStarted();

    void onReleasePrintJobsTaskCompleted(Boolean releaseSuccessful);

    void onPmitcReleasePrintJobsTaskCompleted(ReleaseResponse response);

    void onReleasePrintJobsTaskCancelled();
}
