/*
 * Collects a PIN for a card that has already been read. It asks the parent to log in with the
 * "CARD" type, the card number from the fragment arguments, and the entered PIN. Both the
 * keyboard's done or enter action and the login button lead to the same login method, which first
 * checks that the PIN is not empty.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;

public class CardPinFragment extends BaseAuthFragment {

    private EditText cardPinView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardPinLayout = inflater.inflate(R.layout.fragment_auth_card_pin, container, false);
        View loginButton = cardPinLayout.findViewById(R.id.loginButton);
        cardPinView = (EditText) cardPinLayout.findViewById(R.id.cardPin);

        setAuthenticationErrorView((TextView) cardPinLayout.findViewById(R.id.authenticationError));
        // Typing into the PIN clears any earlier error message.
        cardPinView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        cardPinView.setOnEditorActionListener((textView, actionId, event) -> {
            // Only the done action or IME_NULL, sent for the Enter key, triggers login; other
            // actions return false for default handling.
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_NULL) {
                return false;
            }

            // A null event comes from the soft keyboard action; with a hardware key, only the
            // press logs in, while the release is consumed.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                login();
            }
            return true;
        });

        loginButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                login();
            }
        });

        return cardPinLayout;
    }

    private void login() {
        // Login stops if the mandatory check fails or no listener is available.
        if (!validateMandatory(cardPinView, false) || getLoginRequestedListener() == null) {
            return;
        }

        getLoginRequestedListener().loginRequested(
                "CARD", cardNumber, cardPinView.getText().toString());
    }

    @Override
    public boolean displaysAuthenticationMethod() {
        return false;
    }
}
