/*
 * Shows a side-panel form that sends an email address as an access request and then swaps to a
 * confirmation view. initialize inflates the layout, fills its texts from StringResolver and wires
 * the close, send and keyboard-action handlers. A valid address starts a PmitcRequestAccessTask,
 * which calls back into onRequestAccessStarted and onRequestAccessCompleted on the UI thread. The
 * requestAccessTask field is the one in-flight request: sendRequest sets it, and completion or
 * detaching the view clears it.
 */
package com.brarorex.android.auth.pmitc;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.SoftKeyboard;
import com.brarorex.android.common.StringResolver;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.pmitc.userauth.UserIdentifier;

class PmitcRequestAccessPanel {

    /**
     * Null when no request is running; checked in sendRequest so that repeated sends do not start
     * parallel tasks.
     */
    private PmitcRequestAccessTask requestAccessTask;
    private View rootView;

    /**
     * The layout is inflated without attaching it to scrollView, so the caller must add the
     * returned view. The send listener reads rootView, so rootView must be assigned before
     * setSendButtonClickListener runs.
     */
    View initialize(ViewGroup scrollView, MainActivity mainActivity, BaseFragment fragment) {
        rootView = LayoutInflater.from(fragment.getContext())
                .inflate(R.layout.pmitc_request_access_code, scrollView, false);

        setOnCloseListener(rootView);
        setViewText(rootView);
        setCloseButtonClickListener(mainActivity);
        setSendButtonClickListener(fragment);
        return rootView;
    }

    /**
     * Detaching the panel from the window cancels the pending request so that it no longer runs
     * for a view that is gone.
     */
    private void setOnCloseListener(View view) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                cancelRequestAccessTask();
            }

            @Override
            public void onViewAttachedToWindow(View view) {
            }
        });
    }

    private void setSendButtonClickListener(BaseFragment fragment) {
        TextView emailAddressView = rootView.findViewById(R.id.emailAddress);
        View sendButton = rootView.findViewById(R.id.sendAccessRequestButton);

        sendButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View view) {
                sendRequest(emailAddressView, fragment);
            }
        });

        // The listener runs for any editor action, because actionId is not checked. Returning
        // false leaves the action unconsumed, so the keyboard's default handling still happens.
        emailAddressView.setOnEditorActionListener((view, actionId, event) -> {
            sendRequest(view, fragment);
            return false;
        });
    }

    /**
     * The keyboard is hidden before validation, so it closes whether the send starts or the error
     * is shown.
     */
    private void sendRequest(TextView emailAddressView, BaseFragment fragment) {
        String emailAddress = emailAddressView.getText().toString();
        SoftKeyboard.hide(rootView.getContext(), rootView);
        if (isValidEmailAddress(emailAddress)) {
            // A send is ignored while the stored task is still running, so the one live task is
            // the one cancelled on detach.
            if (requestAccessTask != null && requestAccessTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            UserIdentifier userIdentifier = new UserIdentifier(emailAddress);
            requestAccessTask = new PmitcRequestAccessTask(fragment, this, userIdentifier);
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            requestAccessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayInvalidEmailAddress();
        }
    }

    /**
     * cancel(false) does not interrupt a call that is already running; Android then delivers
     * onCancelled instead of onPostExecute. Clearing the field lets the next send start a fresh
     * task.
     */
    private void cancelRequestAccessTask() {
        if (requestAccessTask != null) {
            requestAccessTask.cancel(false);
            requestAccessTask = null;
        }
    }

    private void setCloseButtonClickListener(MainActivity mainActivity) {
        rootView.findViewById(R.id.closeIcon).setOnClickListener(view -> mainActivity.closeSidePanel());
        rootView.findViewById(R.id.okButton).setOnClickListener(view -> mainActivity.closeSidePanel());
        rootView.findViewById(R.id.closeButton).setOnClickListener(view -> mainActivity.closeSidePanel());
    }

    private void setViewText(View rootView) {
        setTextToView(rootView, R.id.requestAccessTitle, "request-access-title");
        setTextToView(rootView, R.id.requestAccessInstruction, "request-access-instruction");
        setTextToView(rootView, R.id.sendAccessRequestButton, "request-access-button");
        setTextToView(rootView, R.id.accessRequestSentTitle, "request-access-sent-title");
        setTextToView(rootView, R.id.accessRequestSentText, "request-access-sent-text");
        TextView emailAddress = rootView.findViewById(R.id.emailAddress);
        emailAddress.setHint(StringResolver.get("request-access-email-address-hint"));
        // The keyboard's Done key is labelled with the same text as the send button, and pressing
        // it sends through the editor-action listener.
        emailAddress.setImeActionLabel(StringResolver.get("request-access-button"), EditorInfo.IME_ACTION_DONE);
    }

    private void setTextToView(View rootView, int resourceId, String resourceKeyToResolve) {
        String text = StringResolver.get(resourceKeyToResolve);
        TextView view = rootView.findViewById(resourceId);
        view.setText(text);
    }

    void onRequestAccessStarted() {
        rootView.findViewById(R.id.sendAccessRequestButton).setEnabled(false);
    }

    /**
     * Clearing the task first lets a failed request be resent at once. A false result, including
     * an HTTP error that the task maps to false, shows the same invalid-address error as a
     * malformed entry, and the form stays visible.
     */
    void onRequestAccessCompleted(boolean requestAccessSuccessful) {
        this.requestAccessTask = null;

        rootView.findViewById(R.id.sendAccessRequestButton).setEnabled(true);
        if (requestAccessSuccessful) {
            rootView.findViewById(R.id.accessRequestForm).setVisibility(View.GONE);
            rootView.findViewById(R.id.accessRequestSent).setVisibility(View.VISIBLE);
        } else {
            displayInvalidEmailAddress();
        }
    }

    private void displayInvalidEmailAddress() {
        String error = StringResolver.get("request-access-invalid-email");
        EditText accessCodeEdit = rootView.findViewById(R.id.emailAddress);
        accessCodeEdit.setError(error);
    }

    /**
     * The empty check comes before the pattern, so empty text fails without reaching the matcher.
     * Text with no @ fails the pattern.
     */
    private static boolean isValidEmailAddress(CharSequence emailAddressString) {
        return !TextUtils.isEmpty(emailAddressString) && Patterns.EMAIL_ADDRESS.matcher(emailAddressString).matches();
    }
}
