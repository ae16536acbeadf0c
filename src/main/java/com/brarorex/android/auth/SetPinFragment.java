/*
 * Collects a new PIN twice. When both fields are filled and match, it runs SetPinTask with the
 * inherited userId and cardNumber. The done key on the confirm field and the set button both lead
 * to setNewPin. The task's callbacks set and clear the controller's login-in-progress flag. On
 * success, the parent LoginFragment swaps in the success screen; otherwise an error is shown on
 * this screen.
 */
package com.brarorex.android.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.auth.SetPinResult;

/**
 * Displayed when the user has attempted authentication but either forgot their PIN or didn't have
 * one to begin with.
 */
public class SetPinFragment extends BaseAuthFragment {

    private EditText pinView;
    private EditText confirmPinView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auth_set_pin,
                                         container,
                                         false /* attachToRoot */);

        View setPinButton = rootView.findViewById(R.id.setPinButton);
        TextView loginInstructions =
                (TextView) rootView.findViewById(R.id.loginInstructions);
        pinView = (EditText) rootView.findViewById(R.id.pin);
        confirmPinView = (EditText) rootView.findViewById(R.id.confirmPin);

        setAuthenticationErrorView((TextView) rootView.findViewById(R.id.authenticationError));
        // Editing either field clears any error currently shown.
        pinView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        confirmPinView.addTextChangedListener(clearAuthenticationErrorTextWatcher());

        confirmPinView.setOnEditorActionListener((view, actionId, event) -> {
            // IME_NULL covers the Enter key on a hardware keyboard, whose event is non-null;
            // soft-keyboard actions pass a null event. For key events only ACTION_DOWN submits, so
            // one key press does not submit twice. The action is reported as handled either way.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    setNewPin();
                }
                return true;
            }
            return false;
        });

        loginInstructions.setText(R.string.setNewPIN);

        setPinButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                setNewPin();
            }
        });

        return rootView;
    }


    @Override
    public boolean displaysAuthenticationMethod() {
        return false;
    }


    private void setNewPin() {
        hideKeyboard();
        // The confirm field is validated only after the first field passes.
        if (validateMandatory(pinView, false) && validateMandatory(confirmPinView, false)) {
            if (validatePinsMatch()) {
                // Only the first field's text is sent, since the match check has already made the
                // two fields equal.
                new SetPinTask(this,
                               userId,
                               cardNumber,
                               pinView.getText().toString())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    private boolean validatePinsMatch() {
        if (pinView.getText().toString().equals(confirmPinView.getText().toString())) {
            return true;
        }

        // Focus moves to the confirm field so the user corrects the second entry.
        confirmPinView.requestFocus();
        setValidationError(confirmPinView, R.string.errorConfirmPinMismatch, true);
        return false;
    }


    void onSetPinTaskStarted() {
        AuthenticationController.getInstance().setLoginInProgress(true);
    }


    void onSetPinTaskCompleted(SetPinResult setPinResult) {
        // SetPinTask returns null when neither a card number nor a user ID is available.
        if (setPinResult == null) {
            showLoginError(getString(R.string.errorSettingPin));
        }
        else if (setPinResult.isSuccessful()) {
            ((LoginFragment) getParentFragment()).showFragment(new SetPinSuccessfulFragment());
        }
        else if (!TextUtils.isEmpty(setPinResult.getError())) {
            showLoginError(getString(R.string.errorSettingPinWithDetails, setPinResult.getError()));
        }
        else {
            showLoginError(getString(R.string.errorSettingPin));
        }

        // Cleared after every completed attempt, pairing with the flag set in onSetPinTaskStarted.
        AuthenticationController.getInstance().setLoginInProgress(false);
    }


    void onSetPinTaskCancelled() {
        AuthenticationController.getInstance().setLoginInProgress(false);
    }
}
