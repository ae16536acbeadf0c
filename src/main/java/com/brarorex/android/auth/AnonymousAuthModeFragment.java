/*
 * Shows the anonymous login screen, where the start button asks the parent to log in with mode
 * "AUTO_LOGIN" and no user name or secret. Errors are shown through the shared error view, and the
 * swipe-card indicator is hidden for this mode.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;

public class AnonymousAuthModeFragment extends BaseAuthModeFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_mode_anonymous, container, false);

        final Button startButton = (Button) view.findViewById(R.id.startButton);
        TextView authenticationErrorView = (TextView) view.findViewById(R.id.authenticationError);
        setAuthenticationErrorView(authenticationErrorView);

        startButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                // The parent fragment is cast to LoginRequestedListener without a null check,
                // unlike the other modes' login methods.
                getLoginRequestedListener().loginRequested("AUTO_LOGIN", null, null);
            }
        });

        return view;
    }

    @Override
    protected boolean shouldShowSwipeCardIndicator() {
        // Returning false hides the swipe-card indicator on resume, whatever SystemConfig says.
        return false;
    }
}
