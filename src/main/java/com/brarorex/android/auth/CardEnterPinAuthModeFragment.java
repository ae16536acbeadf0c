/*
 * Takes a PIN and asks the parent to log in with mode "CARD", no user name and the PIN as the
 * secret. The request can start from the login button or the keyboard action. Typing in the PIN
 * field clears the error, and the swipe-card indicator stays hidden in this mode.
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

public class CardEnterPinAuthModeFragment extends BaseAuthModeFragment {
    private EditText cardPinView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_mode_card_pin, container, false);

        final View loginButton = view.findViewById(R.id.loginButton);
        cardPinView = (EditText) view.findViewById(R.id.cardPin);
        TextView authenticationErrorView = (TextView) view.findViewById(R.id.authenticationError);
        setAuthenticationErrorView(authenticationErrorView);

        cardPinView.addTextChangedListener(clearAuthenticationErrorTextWatcher());

        cardPinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Accepts the custom login action or action id 0, which a hardware Enter key sends
                // as a key event. Login runs only on ACTION_DOWN, but the matching up event is
                // still reported as handled, so it is consumed without a second login.
                if (actionId == R.id.login || actionId == 0) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        login();
                    }
                    handled = true;
                }

                return handled;
            }
        });

        loginButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                login();
            }
        });

        return view;
    }

    private void login() {
        // Login is requested only when validateMandatory accepts the PIN field, and only when a
        // listener is available.
        if (validateMandatory(cardPinView, false)) {
            if (getLoginRequestedListener() != null) {
                getLoginRequestedListener().loginRequested("CARD", null, cardPinView.getText().toString());
            }
        }
    }

    @Override
    protected boolean shouldShowSwipeCardIndicator() {
        return false;
    }
}
