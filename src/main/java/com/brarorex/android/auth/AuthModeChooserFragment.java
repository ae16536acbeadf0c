/*
 * Lets the user choose between user name/password login and ID login. Each button tells the parent
 * LoginFragment to switch its screen mode, so this fragment must be hosted inside a LoginFragment
 * or the cast fails. The instruction text changes when swipe-card login is enabled. The base class
 * keeps the swipe-card indicator visible here whenever card login is enabled.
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
import com.brarorex.device.init.SystemConfig;

public class AuthModeChooserFragment extends BaseAuthModeFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_mode_chooser, container, false);

        TextView loginInstructions = (TextView) view.findViewById(R.id.loginInstructions);
        Button userPasswordModeButton = (Button) view.findViewById(R.id.userPasswordModeButton);
        Button idCodeModeButton = (Button) view.findViewById(R.id.idCodeModeButton);
        TextView authenticationErrorView = (TextView) view.findViewById(R.id.authenticationError);
        // Registering the error view lets the inherited setError work. Without it, setError would
        // dereference a null field.
        setAuthenticationErrorView(authenticationErrorView);

        SystemConfig config = SystemConfig.getInstance();

        // Selects the instruction string that also mentions the card option when swipe-card login
        // is enabled.
        loginInstructions.setText(config.isSwipeCardAuthEnabled() ?
                R.string.chooseAuthModeWithCard : R.string.chooseAuthMode);

        // The listener takes the base fragment's single-click checker. Each listener here casts
        // the parent to LoginFragment at click time.
        userPasswordModeButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                ((LoginFragment) getParentFragment()).setScreenMode(LoginFragment.ScreenMode.USERNAME);
            }
        });

        idCodeModeButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                ((LoginFragment) getParentFragment()).setScreenMode(LoginFragment.ScreenMode.USER_ID);
            }
        });

        return view;
    }

}
