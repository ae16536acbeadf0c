/*
 * Async task base that keeps inactivity handling disabled while a task runs and turns failures
 * into an app restart with an error message. Subclasses put their work in executeInBackground; an
 * exception from it, or a missing logged-in user when one is required, cancels the task, so
 * onCancelled runs instead of onPostExecute. onCancelled then restarts through the main activity
 * with the subclass's message or a default, and re-enables inactivity handling when there is
 * nothing to report.
 */
package com.brarorex.android.common;

import android.text.TextUtils;

import com.brarorex.android.R;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.pmitc.UnlinkedApplicationException;

public abstract class ExceptionHandlingAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    private final boolean requiresLoggedInUser;
    private boolean isUserLoggedOutError;

    protected UserDetails userDetails;
    private Exception exception = null;

    public ExceptionHandlingAsyncTask(AsyncTaskInvoker taskInvoker, boolean requiresLoggedInUser) {
        super(taskInvoker);
        this.requiresLoggedInUser = requiresLoggedInUser;
        if (this.requiresLoggedInUser) {
            // Captured at construction, so doInBackground checks the user who was logged in when
            // the task was made.
            this.userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logger.debug("onPreExecute - disabling inactivity handling");
        Controller.getInstance().disableInactivityHandling();
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... args) {
        // Both checks matter because the user can log out between construction and execution.
        if (requiresLoggedInUser && (!ClientGlobal.getInstance().isUserLoggedIn() || userDetails == null)) {
            cancel(true);
            isUserLoggedOutError = true;
            logger.error("Task requires user to be logged in");
            return null;
        }
        try {
            return executeInBackground(args);
        } catch (Exception e) {
            logger.error("Exception occurred invoking task - " + e.getMessage(), e);
            // A task already cancelled from outside keeps exception null, so onCancelled treats it
            // as a plain cancel and only re-enables inactivity handling.
            if (!isCancelled()) {
                this.exception = e;
                cancel(true);
            }
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        MainActivity context = getMainActivity();
        if (context == null) {
            logger.warn("onCancelled - no main activity, enabling inactivity handling");
            Controller.getInstance().enableInactivityHandling();
            return;
        }

        // An unlinked application triggers a full restart without any error message.
        if (exception instanceof UnlinkedApplicationException) {
            Controller.getInstance().restart();
            return;
        }

        String errorMessage = null;
        String errorDetails = null;
        if (isUserLoggedOutError) {
            errorMessage = getString(R.string.userLoggedOutError);
            errorDetails = null;
        } else if (exception != null) {
            errorMessage = getMessageInCaseOfError();
            // An empty subclass message falls back to the generic unknown-error text, so a
            // recorded exception leads to restartDueToError.
            errorMessage = TextUtils.isEmpty(errorMessage) ? getString(R.string.unknownError) : errorMessage;
            errorDetails = exception.getMessage();
        }
        if (TextUtils.isEmpty(errorMessage)) {
            logger.debug("onCancelled - enabling inactivity handling");
            Controller.getInstance().enableInactivityHandling();
        } else {
            context.restartDueToError(errorMessage, errorDetails);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        logger.debug("onPostExecute - enabling inactivity handling");
        Controller.getInstance().enableInactivityHandling();
    }

    protected abstract Result executeInBackground(Params... args);

    protected abstract String getMessageInCaseOfError();

}
