/*
 * Handles login by ID number, with a PIN when SystemConfig requires one. The config decides
 * whether the PIN row is shown, whether the ID field is masked, and which field gets the keyboard
 * login action: the PIN if it is required, otherwise the ID. login validates the ID, and the PIN
 * when required, then requests an "ID" login with both texts. config is set only in onCreateView
 * and login reads it, so login must not run before the view exists.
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

public class UserIDAuthModeFragment extends BaseAuthModeFragment {
    private SystemConfig config;
    private EditText userIdView;
    private EditText pinView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        config = SystemConfig.getInstance();

        View view = inflater.inflate(R.layout.auth_mode_user_id, container, false);

        TextView loginInstructions = (TextView) view.findViewById(R.id.loginInstructions);
        TextView authenticationErrorView = (TextView) view.findViewById(R.id.authenticationError);
        View loginButton = view.findViewById(R.id.loginButton);
        userIdView = (EditText) view.findViewById(R.id.userId);
        pinView = (EditText) view.findViewById(R.id.pin);
        View pinLayout = view.findViewById(R.id.pinLayout);
        setAuthenticationErrorView(authenticationErrorView);

        // Sets the default instruction text. It is replaced below when no PIN is required; for
        // example, card login enabled with no PIN gives idNumberModeWithCard.
        loginInstructions.setText(config.isSwipeCardAuthEnabled() ? getString(R.string.loginModeWithCard) : getString(R.string.loginMode));

        userIdView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        pinView.addTextChangedListener(clearAuthenticationErrorTextWatcher());

        pinLayout.setVisibility(config.isIDPinRequired() ? View.VISIBLE : View.GONE);

        if (!config.isMaskID()) {
            // A null transformation shows the ID in plain text. Otherwise the field keeps whatever
            // transformation the layout gave it.
            userIdView.setTransformationMethod(null);
        }

        // Only one field gets the login label and listener. The other field keeps its default
        // editor action.
        if (config.isIDPinRequired()) {
            setAsLoginField(pinView);
        } else {
            loginInstructions.setText(config.isSwipeCardAuthEnabled() ? R.string.idNumberModeWithCard : R.string.idNumberMode);
            setAsLoginField(userIdView);
        }

        loginButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                login();
            }
        });

        return view;
    }

    private void setAsLoginField(EditText field) {
        // The action id R.id.login is the one the editor listener checks, so pressing this
        // labelled key triggers login.
        field.setImeActionLabel(getString(R.string.logIn), R.id.login);
        field.setOnEditorActionListener(loginOnEditorActionListener());
    }

    private TextView.OnEditorActionListener loginOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Same handling as the PIN screen: only ACTION_DOWN logs in, and the up event is
                // still consumed.
                if (actionId == R.id.login || actionId == 0) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        login();
                    }
                    handled = true;
                }

                return handled;
            }
        };
    }

    private void login() {
        if (getLoginRequestedListener() != null) {
            // When no PIN is required, the PIN field is not validated because of short-circuiting,
            // but its text, which may be empty, is still sent.
            if (validateMandatory(userIdView, false) && (!config.isIDPinRequired() || validateMandatory(pinView, false))) {
                getLoginRequestedListener().loginRequested("ID", userIdView.getText().toString(), pinView.getText().toString());
            }
        }
    }
}
