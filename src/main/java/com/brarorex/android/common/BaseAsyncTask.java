/*
 * Base AsyncTask that keeps its invoker's cancel-on-destroy registry up to date. onPreExecute
 * registers the task on the UI thread before the background work starts. onPostExecute and
 * onCancelled unregister it, so only unfinished tasks remain registered. String lookups go through
 * the invoker's main activity's application context and return an empty string when no main
 * activity exists.
 */
package com.brarorex.android.common;

import android.content.Context;
import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final AsyncTaskInvoker asyncTaskInvoker;

    public BaseAsyncTask(AsyncTaskInvoker asyncTaskInvoker) {
        this.asyncTaskInvoker = asyncTaskInvoker;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registration happens here, not in the constructor, so a task that is created but never
        // executed is never tracked.
        asyncTaskInvoker.addAsyncTaskToCancelOnDestroy(this);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        asyncTaskInvoker.removeAsyncTaskToCancel(this);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task never reaches onPostExecute, so this is the only place it is
        // unregistered.
        asyncTaskInvoker.removeAsyncTaskToCancel(this);
    }

    protected String getString(int stringResourceId) {
        Context applicationContext = getApplicationContext();
        if (applicationContext == null) {
            logger.warn("No context to get string for resource {}", stringResourceId);
            // Returning an empty string instead of null lets callers use the result directly when
            // the activity is gone.
            return "";
        }
        return applicationContext.getString(stringResourceId);
    }

    protected final String getString(int stringResourceId, Object... format) {
        Context applicationContext = getApplicationContext();
        if (applicationContext == null) {
            logger.warn("No context to get string for resource {} args {}", stringResourceId, format);
            return "";
        }
        return applicationContext.getString(stringResourceId, format);
    }

    protected AsyncTaskInvoker getInvoker() {
        return asyncTaskInvoker;
    }

    protected MainActivity getMainActivity() {
        return asyncTaskInvoker.getMainActivity();
    }

    /**
     * Returns null when the invoker currently has no main activity; both getString overloads
     * depend on this check.
     */
    protected Context getApplicationContext() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            logger.warn("No main activity to get application context");
            return null;
        }

        return mainActivity.getApplicationContext();
    }

}
