/*
 * Collects AsyncTasks so they can all be cancelled together with cancel.
 */
package com.brarorex.android.common;

import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AsyncTasksToCancelHolder {

    private final Set<AsyncTask> asyncTasksToCancel = new HashSet<>();

    /**
     * Each task gets cancel(false), so work already running is not interrupted but onPostExecute
     * will not be delivered. The iterator's remove drops the task during the loop without a
     * ConcurrentModificationException.
     */
    public void cancel() {
        Iterator<AsyncTask> iterator = asyncTasksToCancel.iterator();
        while (iterator.hasNext()) {
            AsyncTask asyncTask = iterator.next();
            if (asyncTask != null) {
                asyncTask.cancel(false);
                iterator.remove();
            }
        }
    }

    public void remove(AsyncTask task) {
        asyncTasksToCancel.remove(task);
    }

    public void add(AsyncTask task) {
        asyncTasksToCancel.add(task);
    }
}
