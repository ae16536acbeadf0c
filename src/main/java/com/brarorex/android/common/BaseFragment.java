/*
 * Base fragment that gives subclasses the host main activity's progress spinner, intent, error
 * restart and foreground runner, and tracks async tasks so they are cancelled when the fragment is
 * destroyed. The progress indicator is fetched in onActivityCreated, so spinner calls made before
 * then only log a warning. Keyboard show and hide callbacks come from a layout listener that is
 * attached in onResume and detached in onPause, but only once a subclass has called
 * registerForKeyboardEvents. Spinner changes and other UI work are posted to the main looper and
 * skipped if the fragment has no context by the time they run.
 */
package com.brarorex.android.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.brarorex.android.R;
import com.brarorex.android.view.ProgressIndicator;
import com.brarorex.android.view.SingleClickChecker;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment implements AsyncTaskInvoker {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holds tasks registered through addAsyncTaskToCancelOnDestroy; the ones still held are
     * cancelled from onDestroy.
     */
    protected final AsyncTasksToCancelHolder asyncTasksToCancel = new AsyncTasksToCancelHolder();

    /**
     * Stays null until onActivityCreated finds a main activity; both spinner methods check for
     * that and only log when it is missing.
     */
    @Nullable
    private ProgressIndicator progressIndicator;

    private final SingleClickChecker singleClickChecker = new SingleClickChecker();

    /**
     * Read in onResume and onPause; setting it takes effect at the next onResume, so registration
     * made after the fragment is resumed attaches nothing until it resumes again.
     */
    private boolean registeredForKeyboardEvents = false;

    /**
     * One listener instance is kept so the same object added in onResume can be removed again in
     * onPause.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new KeyboardLayoutListener() {

        @Override
        public View getView() {
            return BaseFragment.this.getView();
        }

        @Override
        public void onHidingKeyboard() {
            BaseFragment.this.onHidingKeyboard();
        }

        @Override
        public void onShowingKeyboard() {
            BaseFragment.this.onShowingKeyboard();
        }

    };

    @Nullable
    @Override
    public MainActivity getMainActivity() {
        // The cast assumes the host is a MainActivity; the result is null when the fragment is not
        // attached.
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate: {}", this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = getMainActivity();
        if (activity == null) {
            logger.warn("No main activity to get progress indicator");
        } else {
            progressIndicator = activity.getProgressIndicator();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume: {}", this);
        if (registeredForKeyboardEvents) {
            View rootView = getView();
            if (rootView != null) {
                // Attached only while resumed, so keyboard callbacks fire between onResume and
                // onPause; with no root view there is nothing to observe and the step is skipped.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.debug("onPause: {}", this);
        if (registeredForKeyboardEvents) {
            View rootView = getView();
            if (rootView != null) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy: {}", this);
        asyncTasksToCancel.cancel();
    }

    @Override
    public void removeAsyncTaskToCancel(AsyncTask task) {
        asyncTasksToCancel.remove(task);
    }

    @Override
    public void addAsyncTaskToCancelOnDestroy(AsyncTask task) {
        asyncTasksToCancel.add(task);
    }

    @Override
    public void hideProgressSpinnerScreen() {
        // Posted to the main looper so background tasks can call this; if the fragment has lost
        // its context by then, ContextRunnable drops the hide.
        runOnUiThread(() -> {
            if (progressIndicator == null) {
                logger.warn("No progress indicator to hide");
            } else {
                progressIndicator.hide();
            }
        });
    }

    @Override
    public void showProgressSpinnerScreen() {
        // Same posting and context check as hideProgressSpinnerScreen.
        runOnUiThread(() -> {
            if (progressIndicator == null) {
                logger.warn("No progress indicator to show");
            } else {
                progressIndicator.show();
            }
        });
    }

    @Nullable
    protected Intent getIntent() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            logger.warn("No main activity to get intent");
            return null;
        }
        return activity.getIntent();
    }

    public String getIdentifier() {
        // FragmentUtils uses this as both tag and back-stack name, so two instances of the same
        // subclass share one tag.
        return getClass().getSimpleName();
    }

    protected String getTitle() {
        return "";
    }

    /**
     * Returns true when the field has content and sets or clears the required-field error; for
     * example "  " passes when doTrimValue is false but fails when true, since trimming leaves an
     * empty string.
     */
    public boolean validateMandatory(EditText editText, boolean doTrimValue) {
        boolean hasError = StringUtils.isEmpty(doTrimValue ? getTrimmedValue(editText) : getValue(editText));
        setValidationError(editText, R.string.errorFieldRequired, hasError);
        return !hasError;
    }

    protected String getTrimmedValue(EditText editText) {
        return StringUtils.trim(getValue(editText));
    }

    private String getValue(EditText editText) {
        return editText.getText().toString();
    }

    protected void setValidationError(EditText editText, int errorMessageResId, boolean hasError) {
        setValidationError(editText, getString(errorMessageResId), hasError);
    }

    /**
     * An invalid field takes focus; for a valid one the message becomes null, which clears any
     * error shown before.
     */
    private void setValidationError(EditText editText, String message, boolean hasError) {
        if (hasError) {
            editText.requestFocus();
        } else {
            message = null;
        }
        // Looks two levels up for a TextInputLayout; when found, the error is set and toggled on
        // that layout, otherwise it goes on the EditText itself.
        if (editText.getParent().getParent() instanceof TextInputLayout) {
            ((TextInputLayout) editText.getParent().getParent()).setError(message);
            ((TextInputLayout) editText.getParent().getParent()).setErrorEnabled(hasError);
        } else {
            editText.setError(message);
        }
    }

    protected void hideKeyboard() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Passes the view currently focused in the activity, which may be null.
            SoftKeyboard.hide(activity, activity.getCurrentFocus());
        } else {
            logger.error("Cannot hide keyboard - activity is null");
        }
    }

    protected void showKeyboard() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            SoftKeyboard.show(activity, activity.getCurrentFocus());
        } else {
            logger.error("Cannot show keyboard - activity is null");
        }
    }

    /**
     * Only sets the flag; the layout listener is attached at the next onResume.
     */
    protected void registerForKeyboardEvents() {
        registeredForKeyboardEvents = true;
    }

    /**
     * Called by keyboardLayoutListener while registered and resumed.
     */
    protected void onHidingKeyboard() {
        // Override to execute actions when keyboard is hidden
    }

    protected void onShowingKeyboard() {
        // Override to execute actions when keyboard is shown
    }

    protected void restartDueToError(String errorMessage, String errorDetails) {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            logger.warn("No main activity to restart due to error: {} | {}", errorMessage, errorDetails);
        } else {
            activity.restartDueToError(errorMessage, errorDetails);
        }
    }

    protected void runWhenInForeground(Runnable runnable) {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            logger.warn("No main activity to run when in foreground");
        } else {
            activity.runWhenInForeground(runnable);
        }
    }

    public SingleClickChecker getSingleClickChecker() {
        return singleClickChecker;
    }

    protected boolean onBackPressed() {
        return false;
    }

    public void runOnUiThread(Runnable runnable) {
        // A new Handler on the main looper is made per call, and the work is always queued, even
        // from the UI thread, so it runs after the current message.
        new Handler(Looper.getMainLooper()).post(new ContextRunnable(runnable));
    }

    /**
     * FragmentUtils reads this to decide whether back-stack transactions get slide animations.
     */
    public boolean isAnimationRequired() {
        return true;
    }

    /**
     * Wraps posted work so it is dropped with a warning when the fragment has no context by the
     * time it runs.
     */
    private class ContextRunnable implements Runnable {

        private final Runnable runnable;

        ContextRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            if (getContext() == null) {
                logger.warn("No context to run");
            } else {
                runnable.run();
            }
        }

    }

}
