/*
 * Handles user name and password login, and also serves as the card self-association form. When
 * the parent LoginFragment reports self-association mode, the instructions, button label and
 * keyboard action label switch to the "associate" wording, and the swipe-card indicator is hidden.
 * Both modes send a "USERNAME_PASSWORD" request with the user name and password texts. Only the
 * user name field goes through validateMandatory.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.init.SystemConfig;

public class UsernameAuthModeFragment extends BaseAuthModeFragment {
    private EditText usernameView;
    private EditText passwordView;
    /**
     * Read once when the view is created and used only for the texts. shouldShowSwipeCardIndicator
     * asks the parent again each time it is called.
     */
    boolean inCardSelfAssociationMode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_mode_username, container, false);

        TextView authenticationErrorView = (TextView) view.findViewById(R.id.authenticationError);
        TextView loginInstructions = (TextView) view.findViewById(R.id.loginInstructions);
        TextView loginButton = (TextView) view.findViewById(R.id.loginButton);
        usernameView = (EditText) view.findViewById(R.id.username);
        passwordView = (EditText) view.findViewById(R.id.password);
        // Texts reflect the parent's mode at view creation. A later change of mode shows only
        // after the view is created again.
        inCardSelfAssociationMode = ((LoginFragment) getParentFragment()).isInCardSelfAssociationMode();

        SystemConfig config = SystemConfig.getInstance();

        setAuthenticationErrorView(authenticationErrorView);

        if (inCardSelfAssociationMode) {
            loginInstructions.setText(R.string.cardAssociationInstructions);
        } else {
            loginInstructions.setText(config.isSwipeCardAuthEnabled() ? R.string.loginModeWithCard : R.string.loginMode);
        }

        usernameView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        passwordView.addTextChangedListener(clearAuthenticationErrorTextWatcher());

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Accepts the custom login action or action id 0. Only ACTION_DOWN triggers login,
                // and the up event is still consumed so login runs once.
                if (actionId == R.id.login || actionId == 0) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        login();
                    }
                    handled = true;
                }

                return handled;
            }
        });

        loginButton.setText(inCardSelfAssociationMode ? getString(R.string.associate) : getString(R.string.logIn));
        // The action id R.id.login matches the check in the editor listener above, so the labelled
        // key starts login or association.
        passwordView.setImeActionLabel(inCardSelfAssociationMode ? getString(R.string.associate) : getString(R.string.logIn), R.id.login);
        loginButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                login();
            }
        });

        return view;
    }

    private void login() {
        // Only the user name goes through validateMandatory (with true); the password is sent as
        // typed, even when it is empty.
        if (validateMandatory(usernameView, true)) {
            if (getLoginRequestedListener() != null) {
                getLoginRequestedListener().loginRequested("USERNAME_PASSWORD", usernameView.getText().toString(), passwordView.getText().toString());
            }
        }
    }

    @Override
    protected boolean shouldShowSwipeCardIndicator() {
        // Asks the parent on each resume, so the indicator follows the current self-association
        // mode even if this view's texts are older.
        return !((LoginFragment) getParentFragment()).isInCardSelfAssociationMode();
    }
}
