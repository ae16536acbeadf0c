package com.brarorex.android.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;

/**
 * A class that only shows an error message and waits to scan the card
 * with displaying the card-only instruction message.
 */
public class CardFragment extends BaseAuthFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardLayout = inflater.inflate(R.layout.fragment_auth_card, container, false);
        setAuthenticationErrorView((TextView) cardLayout.findViewById(R.id.authenticationError));
        ((TextView)cardLayout.findViewById(R.id.loginInstructions)).setText(R.string.cardAuthModeOnly);
        return cardLayout;
    }

    /**
     * Hides the swipe indicator on this screen, while guest access still follows configuration.
     */
    @Override
    public boolean shouldShowSwipeCardIndicator() {
        return false;
    }
}
