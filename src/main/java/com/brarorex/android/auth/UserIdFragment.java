/*
 * Builds the ID-number login form. It inflates the layout and uses SystemConfig to show or hide
 * the PIN row and the no-PIN button. It also picks the instruction text and which field's keyboard
 * Done action submits. The login button, the no-PIN button and the IME action all end in login(),
 * which checks that the ID is filled and passes mode "ID", the ID and the PIN text to the parent's
 * login listener. When the parent LoginFragment is in card self-association mode, the labels
 * switch to the associate wording and the authentication method is hidden.
 */
package com.brarorex.android.auth;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;

public class UserIdFragment extends BaseAuthFragment {

    /**
     * Set in onCreateView and read later by login(), so listeners may only fire after the view has
     * been built.
     */
    private EditText userIdView;
    private EditText pinView;
    /**
     * Holds the last auto-dismiss dialog opened by the no-PIN button, so that isDirty can report
     * it while it is on screen.
     */
    private AlertDialog dialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SystemConfig systemConfig = SystemConfig.getInstance();
        final View rootView = inflater.inflate(R.layout.fragment_auth_user_id, container, false);

        TextView loginInstructions = (TextView) rootView.findViewById(R.id.loginInstructions);
        TextView authenticationErrorView = (TextView) rootView.findViewById(R.id.authenticationError);
        View noPinButton = rootView.findViewById(R.id.noPinButton);
        Button loginButton = (Button) rootView.findViewById(R.id.loginButton);
        userIdView = (EditText) rootView.findViewById(R.id.userId);
        pinView = (EditText) rootView.findViewById(R.id.pin);
        View pinLayout = rootView.findViewById(R.id.pinLayout);

        setAuthenticationErrorView(authenticationErrorView);

        // Editing either field clears the authentication error that is currently shown.
        userIdView.addTextChangedListener(clearAuthenticationErrorTextWatcher());
        pinView.addTextChangedListener(clearAuthenticationErrorTextWatcher());

        // Without a PIN requirement, the PIN row and the no-PIN button are removed (GONE) rather
        // than just hidden, so they take up no space.
        pinLayout.setVisibility(systemConfig.isIDPinRequired() ? View.VISIBLE : View.GONE);
        noPinButton.setVisibility(systemConfig.isIDPinRequired() ? View.VISIBLE : View.GONE);

        if (Controller.getInstance().getDeviceSpecificConfig().isUseNumericInputForId()) {
            // Shows a number pad, and the password variation keeps digits masked unless masking is
            // turned off below.
            userIdView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        if (!systemConfig.isMaskID()) {
            // A null transformation removes the password masking, so the ID is shown exactly as
            // typed.
            userIdView.setTransformationMethod(null);
        }

        // When a PIN is required, the PIN field gets the Done-to-login action; otherwise the ID
        // field gets it, because it is then the only field.
        if (systemConfig.isIDPinRequired()) {
            loginInstructions.setText(getString(systemConfig.isSwipeCardAuthEnabled() ?
                    R.string.loginModeWithCard : R.string.loginMode));
            setAsLoginField(pinView);
        } else {
            loginInstructions.setText(systemConfig.isSwipeCardAuthEnabled() ?
                    R.string.idNumberModeWithCard : R.string.idNumberMode);
            setAsLoginField(userIdView);
        }

        userIdView.setHint(R.string.idNumberLabel);

        noPinButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                // A filled ID logs in with whatever PIN text is present, possibly empty. An empty
                // ID opens the explanation dialog instead, and that dialog is kept in the dialog
                // field.
                if (!TextUtils.isEmpty(userIdView.getText().toString())) {
                    login();
                } else {
                    dialog = new PaperCutAlertDialogBuilder(getContext())
                            .showAutoDismissDialog(R.string.needPinTitle,
                                    getString(R.string.needPinMessage));
                }
            }
        });

        loginButton.setText(getString(isInCardSelfAssociationMode() ? R.string.associate : R.string.logIn));
        loginButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                login();
            }
        });

        return rootView;
    }

    @Override
    boolean isDirty() {
        // The form counts as dirty while the dialog is showing, even if both fields are untouched.
        // For example, an open no-PIN dialog with empty fields still returns true.
        return super.isDirty() || (dialog != null && dialog.isShowing());
    }

    private void setAsLoginField(EditText field) {
        field.setImeActionLabel(getString(isInCardSelfAssociationMode() ? R.string.associate : R.string.logIn), EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener(loginOnEditorActionListener());
    }

    private TextView.OnEditorActionListener loginOnEditorActionListener() {
        return (textView, actionId, event) -> {
            // Done and IME_NULL (a hardware Enter) both submit. With a key event, only ACTION_DOWN
            // calls login(), so one press does not log in twice. Returning true consumes both the
            // down and the up event.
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
        // With no listener there is nobody to receive the request, so the submit is silently
        // dropped.
        if (getLoginRequestedListener() == null) {
            return;
        }

        // Only the ID is checked as mandatory. The PIN is sent as typed and may be empty.
        if (validateMandatory(userIdView, false)) {
            getLoginRequestedListener().loginRequested("ID", userIdView.getText().toString(), pinView.getText().toString());
        }
    }

    @Override
    public boolean displaysAuthenticationMethod() {
        return !isInCardSelfAssociationMode();
    }

    private boolean isInCardSelfAssociationMode() {
        // Requires this fragment to be hosted by a LoginFragment; any other parent makes the cast
        // throw ClassCastException.
        return ((LoginFragment) getParentFragment()).isInCardSelfAssociationMode();
    }
}
