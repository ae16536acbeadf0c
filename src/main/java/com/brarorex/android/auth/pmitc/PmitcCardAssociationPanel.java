/*
 * Builds the side panel that links a swiped card number to a user by means of an access code.
 * initialize inflates the layout, fills its texts from StringResolver and wires the close, submit
 * and no-access-code actions. A submit validates the code and starts a PmitcCardAssociationTask.
 * That task calls onCardAssociationStarted and onCardAssociationCompleted to disable the button
 * and then show either the success view or an error on the code field. Detaching the panel from
 * its window cancels a running task. initialize must run first, because it sets the root view and
 * card number that every other method uses.
 */
package com.brarorex.android.auth.pmitc;

import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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

class PmitcCardAssociationPanel {

    private View rootView;
    /**
     * Holds the task this panel started, or null. It is set in sendRequest and cleared when the
     * panel is detached.
     */
    private PmitcCardAssociationTask pmitcCardAssociationTask;
    /**
     * Fixed in initialize; every access code the user submits is sent together with this same card
     * number.
     */
    private String cardNumber;

    View initialize(final ViewGroup container, final MainActivity mainActivity, final BaseFragment fragment,
                    String cardNumber) {

        rootView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.pmitc_card_association, container, false);
        this.cardNumber = cardNumber;

        setOnCloseListener(rootView);
        setViewText(rootView);
        setCloseButtonClickListener(mainActivity);
        setAssociateButtonClickListener(fragment);

        TextView noAccessCodeButton = (TextView) rootView.findViewById(R.id.cardAssociationNoAccessCodeButton);
        noAccessCodeButton.setText(StringResolver.get("no-access-code-button-short"));
        noAccessCodeButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                // A fresh request-access panel is built on each click and handed to the activity's
                // side panel.
                View requestAccessView = new PmitcRequestAccessPanel().initialize(container, mainActivity, fragment);
                mainActivity.displaySidePanel(requestAccessView);
            }
        });

        // Runs after setText because the span wraps the text that is already on the view.
        addUnderlineToText(noAccessCodeButton);

        return rootView;
    }

    private void setOnCloseListener(View rootView) {
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Cancelling on detach stops a result from being delivered to a panel that is no
                // longer shown. A cancelled AsyncTask calls onCancelled rather than onPostExecute.
                cancelCardAssociationTask();
            }
        });
    }

    private void cancelCardAssociationTask() {
        if (pmitcCardAssociationTask != null) {
            // cancel(false) does not interrupt a request that is already running. Clearing the
            // reference lets a later submit start a new task.
            pmitcCardAssociationTask.cancel(false);
            pmitcCardAssociationTask = null;
        }
    }

    private void setAssociateButtonClickListener(final BaseFragment fragment) {
        final EditText accessCodeView = (EditText) rootView.findViewById(R.id.accessCode);

        rootView.findViewById(R.id.submitCardAssociationButton).setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                sendRequest(accessCodeView, fragment);
            }
        });

        // Any editor action submits, not only Done. Returning false leaves the event unconsumed,
        // so the system's default handling still runs.
        accessCodeView.setOnEditorActionListener((v, actionId, event) -> {
            sendRequest(accessCodeView, fragment);
            return false;
        });
    }

    private void sendRequest(EditText accessCodeView, BaseFragment fragment) {
        // The text is read before validation, and the keyboard is hidden even when validation then
        // fails.
        String accessCode = accessCodeView.getText().toString();

        SoftKeyboard.hide(rootView.getContext(), rootView);

        if (fragment.validateMandatory(accessCodeView, false)) {
            // A submit is ignored while the stored task is still running, so the one live task
            // is the one cancelled on detach. The submit button is disabled while a task runs.
            if (pmitcCardAssociationTask != null
                    && pmitcCardAssociationTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            pmitcCardAssociationTask = new PmitcCardAssociationTask(fragment, this, accessCode, cardNumber);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            pmitcCardAssociationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setCloseButtonClickListener(MainActivity mainActivity) {
        // All three controls (the close icon, OK and close buttons) simply ask the activity to
        // close the side panel.
        rootView.findViewById(R.id.closeIcon).setOnClickListener(v -> mainActivity.closeSidePanel());
        rootView.findViewById(R.id.okButton).setOnClickListener(v -> mainActivity.closeSidePanel());
        rootView.findViewById(R.id.closeButton).setOnClickListener(v -> mainActivity.closeSidePanel());
    }

    private void setViewText(View rootView) {
        setTextToView(rootView, R.id.cardAssociationTitle, "card-association-title");
        setTextToView(rootView, R.id.cardAssociationInstruction, "card-association");
        setTextToView(rootView, R.id.submitCardAssociationButton, "card-association-button");

        setTextToView(rootView, R.id.cardAssociatedTitle, "card-associated-title");

        // The two resolved lines are joined with a newline into one text view.
        String cardAssociatedLine1 = StringResolver.get("card-associated-1");
        String cardAssociatedLine2 = StringResolver.get("card-associated-2");

        ((TextView) rootView.findViewById(R.id.cardAssociatedText)).setText(String.format("%s\n%s", cardAssociatedLine1, cardAssociatedLine2));
        ((EditText) rootView.findViewById(R.id.accessCode)).setImeActionLabel(StringResolver.get("card-association-button"), EditorInfo.IME_ACTION_DONE);
    }

    /**
     * description is a StringResolver key, not the text to display.
     */
    private void setTextToView(View rootView, int viewId, String description) {
        String text = StringResolver.get(description);
        ((TextView) rootView.findViewById(viewId)).setText(text);
    }

    void onCardAssociationStarted() {
        // Called from the task's onPreExecute on the UI thread, before any background work starts.
        rootView.findViewById(R.id.submitCardAssociationButton).setEnabled(false);
    }

    /**
     * true swaps the form for the success view. false keeps the form and marks the code field, so
     * the user can correct the code and retry. The button is re-enabled in both cases.
     */
    void onCardAssociationCompleted(boolean result) {
        rootView.findViewById(R.id.submitCardAssociationButton).setEnabled(true);
        if (result)
        {
            rootView.findViewById(R.id.cardAssociationForm).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardAssociated).setVisibility(View.VISIBLE);
        } else {
            displayInvalidAccessCode();
        }
    }

    private void displayInvalidAccessCode() {
        String errorMessage = StringResolver.get("invalid-access-code");
        EditText accessCode = (EditText) rootView.findViewById(R.id.accessCode);
        // setError shows the message on the field itself, next to the typed code.
        accessCode.setError(errorMessage);
    }

    private void addUnderlineToText(TextView textView) {
        SpannableString content = new SpannableString(textView.getText());
        // The span covers the whole text, from 0 to its length, with no span flags.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
    }
}
