/*
 * Base class for the login-mode fragments shown inside a LoginFragment. It reaches the parent as a
 * LoginRequestedListener to send login requests. It holds the error TextView that each subclass
 * registers in onCreateView. On every resume it tells the parent whether to show the swipe-card
 * indicator. A subclass must call setAuthenticationErrorView before setError or the text watchers
 * run, or those calls hit a null view.
 */
package com.brarorex.android.auth;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.common.BaseFragment;
import com.brarorex.device.init.SystemConfig;

abstract class BaseAuthModeFragment extends BaseFragment {
    private TextView authenticationErrorView;

    /**
     * Returns the parent fragment cast to the listener type. It is null when there is no parent,
     * and the cast throws ClassCastException when the parent does not implement the interface.
     */
    public LoginRequestedListener getLoginRequestedListener() {
        return ((LoginRequestedListener) getParentFragment());
    }

    public void setAuthenticationErrorView(TextView authenticationErrorView) {
        this.authenticationErrorView = authenticationErrorView;
    }

    /**
     * Each returned watcher hides the error view after any edit, so an old message disappears as
     * soon as the user types.
     */
    protected TextWatcher clearAuthenticationErrorTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                authenticationErrorView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Subclasses return false to keep the swipe-card indicator hidden while their mode is shown.
     */
    protected boolean shouldShowSwipeCardIndicator() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // show the swipe card indicator only when this mode allows it and card login is enabled
        boolean swipeCardEnabled = SystemConfig.getInstance().isSwipeCardAuthEnabled();
        ((LoginFragment) getParentFragment()).setSwipeCardIndicatorVisibility(shouldShowSwipeCardIndicator() && swipeCardEnabled);
    }

    /**
     * A null or empty message hides the error view. Any other message makes it visible with that
     * text.
     */
    public void setError(String error) {
        if (TextUtils.isEmpty(error)) {
            authenticationErrorView.setVisibility(View.GONE);
        } else {
            authenticationErrorView.setVisibility(View.VISIBLE);
            authenticationErrorView.setText(error);
        }
    }
}
