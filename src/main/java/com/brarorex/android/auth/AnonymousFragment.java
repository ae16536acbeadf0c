/*
 * Login screen with a single start button and no credential fields. Pressing the button asks the
 * parent fragment, through LoginRequestedListener, to log in with the "AUTO_LOGIN" type and null
 * user id and password.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;

public class AnonymousFragment extends BaseAuthFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View anonymousLayout = inflater.inflate(R.layout.fragment_auth_anonymous, container, false);
        View startButton = anonymousLayout.findViewById(R.id.startButton);
        // Registers the error view so showLoginError in BaseAuthFragment has an inline target.
        setAuthenticationErrorView((TextView) anonymousLayout.findViewById(R.id.authenticationError));

        startButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                // The parent fragment must implement LoginRequestedListener, because
                // getLoginRequestedListener casts to it.
                getLoginRequestedListener().loginRequested(
                        "AUTO_LOGIN", /* userId */ null, /* password */ null);
            }
        });
        return anonymousLayout;
    }
}
