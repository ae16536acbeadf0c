/*
 * Base for confirmation screens. It shows the subclass's message resource and an OK button that
 * replaces the main activity's screen with a fresh LoginFragment.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.view.OnViewSingleClickListener;

/**
 * Displayed when authentication has successfully completed.
 */
public abstract class SuccessFragment extends BaseAuthFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auth_success,
                                         container,
                                         false /* attachToRoot */);

        TextView printWaitingText = (TextView) rootView.findViewById(R.id.successMessage);
        // getMessage returns a string resource ID, so setText(int) looks up the text.
        printWaitingText.setText(getMessage());

        View okButton = rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                MainActivity activity = getMainActivity();
                // When getMainActivity returns null, the tap only logs a warning and the success
                // screen stays shown.
                if ( activity == null ) {
                    logger.warn("No main activity to show fragment");
                }
                else {
                    activity.showFragment(new LoginFragment());
                }
            }
        });

        return rootView;
    }


    @Override
    public boolean displaysAuthenticationMethod() {
        return false;
    }


    /**
     * Subclasses supply the string resource ID of the message to display.
     */
    protected abstract int getMessage();
}
