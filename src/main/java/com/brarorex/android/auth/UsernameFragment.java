/*
 * Builds the username and password login form and turns a submit into a "USERNAME_PASSWORD"
 * request to the parent's login listener. The parent LoginFragment's card self-association state
 * is read when the view is created. That state picks the instruction text and the button and IME
 * labels. Both the login button and the password field's Done action call login(), which requires
 * a username before anything is sent.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;

public class UsernameFragment extends BaseAuthFragment {

    private EditText usernameView;
    private EditText passwordView;
    /**
     * Takes a snapshot of the parent's mode in onCreateView and never refreshes it. The labels
     * therefore keep the mode from view creation, while displaysAuthenticationMethod asks the
     * parent every time it is called.
     */
    boolean inCardSelfAssociationMode;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_auth_username, container, false);

        TextView authenticationErrorView = (TextView) rootView.findViewById(R.id.authenticationError);
        TextView loginInstructions = (TextView) rootView.findViewById(R.id.loginInstructions);
        TextView loginButton = (TextView) rootView.findViewById(R.id.loginButton);
        usernameView = (EditText) rootView.findViewById(R.id.username);
        passwordView = (EditText) rootView.findViewById(R.id.password);

        // Requires the parent to be a LoginFragment; any other parent makes the cast throw.
        inCardSelfAssociationMode = ((LoginFragment) getParentFragment()).isInCardSelfAssociationMode();

        SystemConfig systemConfig = SystemConfig.getInstance();
        setAuthenticationErrorView(authenticationErrorView);

        if (inCardSelfAssociationMode) {
            loginInstructions.setText(R.string.cardAssociationInstructions);
        } else {
            // Uses the card-swipe wording only when swipe card authentication is enabled.
            loginInstructions.setText(systemConfig.isSwipeCardAuthEnabled() ?
                    R.string.loginModeWithCard : R.string.loginMode);
        }

        initializeUsernameView();
        // The username field gets its error-clearing watcher in initializeUsernameView, and the
        // password field gets its watcher here.
        passwordView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        passwordView.setOnEditorActionListener((textView, actionId, event) -> {
            // Done and a hardware Enter both submit. Only ACTION_DOWN triggers login(), so one key
            // press sends a single request, and the event is consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    login();
                }
                return true;
            }
            return false;
        });

        loginButton.setText(getString(inCardSelfAssociationMode ? R.string.associate : R.string.logIn));
        passwordView.setImeActionLabel(getString(inCardSelfAssociationMode ? R.string.associate : R.string.logIn), EditorInfo.IME_ACTION_DONE);
        loginButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                login();
            }
        });

        return rootView;
    }

    private void initializeUsernameView() {
        usernameView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        // Sets the input type from code, replacing whatever the layout declared for this field.
        usernameView.setInputType(InputType.TYPE_CLASS_TEXT | getUsernameInputTypeConfiguration());
    }

    private int getUsernameInputTypeConfiguration() {
        if (Controller.getInstance().getDeviceSpecificConfig().isUsernameKeyboardOptimizedForEmailAddress()) {
            // The email variation gives a keyboard with @ and dot keys. Suggestions are switched
            // off in both branches, so autocomplete cannot alter the typed username.
            return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else {
            return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    private void login() {
        // validateMandatory is evaluated first, so it runs even when no listener is set. Only the
        // username is required, and the password is sent as typed.
        if (validateMandatory(usernameView, true) && getLoginRequestedListener() != null) {
            getLoginRequestedListener().loginRequested("USERNAME_PASSWORD", usernameView.getText().toString(), passwordView.getText().toString());
        }
    }

    @Override
    public boolean displaysAuthenticationMethod() {
        // Asks the parent for its current mode on each call, unlike the inCardSelfAssociationMode
        // field.
        return !((LoginFragment) getParentFragment()).isInCardSelfAssociationMode();
    }
}
