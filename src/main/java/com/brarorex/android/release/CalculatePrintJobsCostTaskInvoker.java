package com.brarorex.android.release;

import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.device.release.CostChange;

/**
 * Provides the method to notify the completion of {@link CalculatePrintJobsCostTask}
 */
public interface CalculatePrintJobsCostTaskInvoker extends AsyncTaskInvoker {
    /**
     * To be called upon {@link CalculatePrintJobsCostTask} completion
     */
    void onCalculatePrintJobsCostCompleted(CostChange costChange);
}
