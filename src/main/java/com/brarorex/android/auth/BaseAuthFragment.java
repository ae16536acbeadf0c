/*
 * Base for the login-screen fragments nested inside LoginFragment. Creation reads an optional user
 * id and card number from the arguments. After a subclass builds its view, this class fills in the
 * configured welcome text. It then tells the parent whether to show guest access and the
 * swipe-card indicator, combining SystemConfig with two overridable hooks. Login errors appear
 * either as an auto-dismissing dialog on small screens or in an inline error view. isDirty reports
 * whether the user has begun entering anything.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.device.init.MessageConfig;
import com.brarorex.device.init.SystemConfig;

abstract public class BaseAuthFragment extends BaseFragment {

    /**
     * Argument keys under which the creator passes the user id and card number.
     */
    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_CARD_NUMBER = "ARG_CARD_NUMBER";

    private TextView authenticationErrorView;
    private TextView loginInstructions;

    /**
     * These stay null when no arguments were given; subclasses read them, for example as the card
     * number of a PIN login.
     */
    String userId;
    String cardNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString(ARG_USER_ID);
            cardNumber = args.getString(ARG_CARD_NUMBER);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Not every layout has instructions, so this may be null, and every use below checks for
        // that.
        loginInstructions = (TextView) view.findViewById(R.id.loginInstructions);
        // onViewCreated runs after the subclass's onCreateView, so a configured welcome text
        // replaces any instructions the subclass set there. A null value leaves them unchanged.
        String welcomeScreenMessage = MessageConfig.getInstance().get("welcome-text");
        if (loginInstructions != null && welcomeScreenMessage != null) {
            loginInstructions.setText(welcomeScreenMessage);
        }

        // Show/hide the guest login and swipe card indicator based on if swipe is enabled on the device
        // and if this fragment cares about it
        LoginFragment fragment = (LoginFragment) getParentFragment();
        if (fragment == null) {
            logger.error("No parent fragment to configure");
            return;
        }
        SystemConfig systemConfig = SystemConfig.getInstance();
        // Guest access is shown only when it is enabled and the subclass displays an
        // authentication method; a subclass returning false hides it.
        fragment.setGuestAccessVisibility(systemConfig.isGuestAccessEnabled()
                && displaysAuthenticationMethod());

        // The indicator needs all three: swipe auth enabled, the subclass wanting the indicator,
        // and an authentication method being displayed.
        fragment.setSwipeCardIndicatorVisibility(systemConfig.isSwipeCardAuthEnabled()
                && shouldShowSwipeCardIndicator() && displaysAuthenticationMethod());
    }

    public LoginRequestedListener getLoginRequestedListener() {
        // Requires the parent fragment to implement LoginRequestedListener.
        return (LoginRequestedListener) getParentFragment();
    }

    public void setAuthenticationErrorView(TextView errorView) {
        authenticationErrorView = errorView;
    }

    /**
     * Returns a new watcher on each call. Any edit hides the error and restores the instructions,
     * so setAuthenticationErrorView must have been called before the field can change.
     */
    public TextWatcher clearAuthenticationErrorTextWatcher() {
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
                showLoginInstructions();
            }
        };
    }

    /**
     * Without a MainActivity, nothing is shown.
     */
    public void showLoginError(String errorMsg) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            logger.warn("No main activity to determine screen size");
            return;
        }
        else if (mainActivity.getScreen().isSmallScreen()) {
            if (!TextUtils.isEmpty(errorMsg)) {
                new PaperCutAlertDialogBuilder(getContext()).showAutoDismissDialog(R.string.error,
                        errorMsg);
            }
        }
        else if (TextUtils.isEmpty(errorMsg)) {
            authenticationErrorView.setVisibility(View.GONE);
            showLoginInstructions();
        }
        else {
            authenticationErrorView.setVisibility(View.VISIBLE);
            authenticationErrorView.setText(errorMsg);
            // Instructions are hidden only when they wrap past one line; single-line instructions
            // stay next to the error.
            if (loginInstructions != null && loginInstructions.getLineCount() > 1) {
                hideLoginInstructions();
            }
        }
    }

    /**
     * Counts as dirty when there is no root ViewGroup, when a field is focused or non-empty, or
     * when an error is visible. Only the root's direct children are checked, so a TextInputLayout
     * nested deeper is not inspected.
     */
    boolean isDirty() {
        ViewGroup rootViewGroup = getRootViewGroup();
        if (rootViewGroup == null) {
            logger.debug("Dirty state: No root view group");
            return true;
        }
        return isAtLeastOneChildViewDirty(rootViewGroup)
                || (authenticationErrorView != null && authenticationErrorView.getVisibility() == View.VISIBLE);
    }

    /**
     * Only a TextInputLayout can be dirty; any other view, or one without an EditText, counts as
     * clean.
     */
    private boolean isDirty(View view) {
        if (view instanceof TextInputLayout) {
            EditText inputField = ((TextInputLayout) view).getEditText();
            if (inputField != null) {
                if (inputField.isFocused() || inputField.length() > 0) {
                    logger.debug("Dirty state: field {} is dirty", inputField.getId());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAtLeastOneChildViewDirty(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View currentChild = viewGroup.getChildAt(i);
            if (isDirty(currentChild)) {
                return true;
            }
        }
        return false;
    }

    private ViewGroup getRootViewGroup() {
        View rootView = getView();
        if (rootView instanceof ViewGroup) {
            return (ViewGroup) rootView;
        }
        return null;
    }

    private void showLoginInstructions() {
        if (loginInstructions != null) {
            loginInstructions.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoginInstructions() {
        if (loginInstructions != null) {
            loginInstructions.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses override this to return false when their screen shows no authentication method,
     * which also hides guest access and the swipe indicator.
     */
    public boolean displaysAuthenticationMethod() {
        return true;
    }

    public boolean shouldShowSwipeCardIndicator() {
        return true;
    }
}
