/*
 * Lets the user pick between username-and-password login and id-code login. Each button makes the
 * parent LoginFragment show the matching fragment: UsernameFragment or UserIdFragment. The
 * instructions mention the card option only when swipe-card authentication is enabled, although
 * BaseAuthFragment replaces this text afterward whenever a welcome text is configured.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.init.SystemConfig;

public class ChooserFragment extends BaseAuthFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View chooserLayout = inflater.inflate(R.layout.fragment_auth_chooser, container, false);
        TextView loginInstructions = (TextView) chooserLayout.findViewById(R.id.loginInstructions);

        View passwordButton = chooserLayout.findViewById(R.id.userPasswordButton);
        View idCodeButton = chooserLayout.findViewById(R.id.idCodeButton);
        setAuthenticationErrorView((TextView) chooserLayout.findViewById(R.id.authenticationError));

        // The wording depends only on SystemConfig's swipe-card setting when the view is created.
        loginInstructions.setText(
                SystemConfig.getInstance().isSwipeCardAuthEnabled() ?
                        R.string.chooseAuthModeWithCard :
                        R.string.chooseAuthMode);

        // The single-click checker is passed so the parent's showFragment is called only once per
        // press.
        passwordButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                ((LoginFragment)getParentFragment()).showFragment(new UsernameFragment());
            }
        });

        // Requires the parent to be a LoginFragment, because of the cast in the handler.
        idCodeButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                ((LoginFragment)getParentFragment()).showFragment(new UserIdFragment());
            }
        });

        return chooserLayout;
    }
}
