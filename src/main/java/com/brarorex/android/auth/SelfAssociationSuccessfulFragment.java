/*
 * Shows a confirmation screen whose OK button sends the main activity back to the login screen. It
 * registers no error view, so setError on this fragment would dereference null.
 */
package com.brarorex.android.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.view.OnViewSingleClickListener;

public class SelfAssociationSuccessfulFragment extends BaseAuthModeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_mode_self_association_successful, container, false);
        View okButton = view.findViewById(R.id.okButton);

        okButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                getMainActivity().showScreen(MainActivity.Screen.LOGIN);
            }
        });

        return view;

    }

    @Override
    protected boolean shouldShowSwipeCardIndicator() {
        // The swipe-card indicator stays hidden on this confirmation screen.
        return false;
    }
}
