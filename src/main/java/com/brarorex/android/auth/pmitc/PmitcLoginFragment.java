/*
 * Builds the login screen in one of two modes chosen by SystemConfig: an access-code form when
 * user ID auth is enabled, otherwise a card-only screen with instructions. In the access-code
 * form, both the keyboard Done action and the field's end icon call login(). login() sends the
 * code as the user with an empty secret under mode "ID", and a link opens the request-access side
 * panel. displayCardAssociation opens the association panel for a given card number and ends the
 * parent's self-association mode. The side panel is closed when the fragment's view or the
 * fragment itself is destroyed.
 */
package com.brarorex.android.auth.pmitc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.auth.BaseAuthFragment;
import com.brarorex.android.auth.LoginFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.StringResolver;
import com.brarorex.android.view.IconEndEditText;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.init.SystemConfig;

public class PmitcLoginFragment extends BaseAuthFragment {

    /**
     * Set only in the access-code layout and null in card-only mode. Only listeners created in the
     * access-code branch call login().
     */
    private IconEndEditText accessCodeView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView;
        SystemConfig systemConfig = SystemConfig.getInstance();

        if (systemConfig.isUserIdAuthEnabled()) {
            rootView = inflater.inflate(R.layout.fragment_auth_access_code, container, false);

            TextView loginInstructions = (TextView) rootView.findViewById(R.id.loginInstructions);
            // When swipe card auth is on, the instruction key mentions the card as well as the
            // access code.
            loginInstructions.setText(StringResolver.get(systemConfig.isSwipeCardAuthEnabled() ?
                    "login-access-code-or-card-instruction" : "login-access-code-instruction"));

            accessCodeView = (IconEndEditText) rootView.findViewById(R.id.accessCode);
            accessCodeView.addTextChangedListener(clearAuthenticationErrorTextWatcher());

            setAsLoginField(accessCodeView);
            // The icon at the end of the field acts as a second submit button.
            accessCodeView.setOnIconClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
                @Override
                public void onViewSingleClick(View view) {
                    login();
                }
            });

            ((TextView) rootView.findViewById(R.id.noAccessCodeButton)).setText(StringResolver.get("no-access-code-button"));
            TextView noAccessCodeButtonClickable = (TextView) rootView.findViewById(R.id.noAccessCodeButtonClickable);
            noAccessCodeButtonClickable.setText(StringResolver.get("no-access-code-button-clickable-action"));
            noAccessCodeButtonClickable.setOnClickListener(new OnViewSingleClickListener() {
                @Override
                public void onViewSingleClick(View v) {
                    displayRequestAccessPanel(container);
                }
            });
        } else {
            rootView = inflater.inflate(R.layout.fragment_auth_card_pmitc, container, false);

            TextView loginInstructions = (TextView) rootView.findViewById(R.id.loginInstructions);

            loginInstructions.setText(StringResolver.get("login-card-instruction"));
        }

        // These lookups run for both layouts, so each layout has to contain the
        // authenticationError and welcome views.
        TextView authenticationErrorView = (TextView) rootView.findViewById(R.id.authenticationError);
        setAuthenticationErrorView(authenticationErrorView);

        TextView welcome = (TextView) rootView.findViewById(R.id.welcome);
        welcome.setText(StringResolver.get("login-welcome"));

        return rootView;
    }

    public void displayCardAssociation(final String cardNumber) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            // Uses the fragment's root view as the parent for inflating the panel, which requires
            // that root to be a ViewGroup.
            ViewGroup container = (ViewGroup) getView();
            View cardAssociationPanel = new PmitcCardAssociationPanel().initialize(container, mainActivity,
                    this, cardNumber);
            mainActivity.displaySidePanel(cardAssociationPanel);
        }
        ((LoginFragment) getParentFragment()).endCardSelfAssociationMode();
    }

    public void displayRequestAccessPanel(final ViewGroup container) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            View requestAccessPanel = new PmitcRequestAccessPanel().initialize(container, mainActivity, this);
            mainActivity.displaySidePanel(requestAccessPanel);
        }
    }

    private void setAsLoginField(EditText field) {
        field.setImeActionLabel(getString(R.string.logIn), EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener(loginOnEditorActionListener());
    }

    private TextView.OnEditorActionListener loginOnEditorActionListener() {
        return (textView, actionId, event) -> {
            // Done and a hardware Enter both submit. Only ACTION_DOWN calls login(), and the event
            // is consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    login();
                }
                return true;
            }
            return false;
        };
    }

    private void login() {
        if (getLoginRequestedListener() == null) {
            return;
        }

        if (validateMandatory(accessCodeView, false)) {
            // The access code goes in the user slot with an empty secret. UserLoginTask then calls
            // authenticateUserWithPin with the code and "".
            getLoginRequestedListener().loginRequested("ID", accessCodeView.getText().toString(), "");
        }
    }

    private void closeSidePanel() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.closeSidePanel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also closes the panel here, so it is closed even when onDestroy runs without a preceding
        // onDestroyView. closeSidePanel skips the call when there is no MainActivity.
        closeSidePanel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the panel as soon as the view goes away, because the panels are inflated against
        // this fragment's view.
        closeSidePanel();
    }

    @Override
    public boolean shouldShowSwipeCardIndicator() {
        // Uses the same flag that selects the access-code layout, so the swipe indicator appears
        // only together with that form.
        return SystemConfig.getInstance().isUserIdAuthEnabled();
    }
}
