/*
 * Title-less, non-cancelable dialog showing one line of text from the string resource whose id is
 * stored under REASON_ARG in its arguments.
 */
package com.brarorex.android.device;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brarorex.android.R;

import javax.annotation.Nonnull;

public class MfLockDevicePendingFragment extends DialogFragment {

    public static final String REASON_ARG = "reason";

    /**
     * Kept public and empty so the framework can recreate the fragment; the reason comes only from
     * the arguments bundle.
     */
    public MfLockDevicePendingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mf_lock_device_pending, container, false);
        TextView pendingReasonView = view.findViewById(R.id.lockDevicePendingReason);
        pendingReasonView.setText(getStringForArg(REASON_ARG));

        return view;
    }

    /**
     * Treats the stored int as a string resource id; missing arguments or a missing key give an
     * empty string instead of an exception.
     */
    private String getStringForArg(String messageArg) {
        Bundle args = getArguments();
        if (args == null || !args.containsKey(messageArg)) {
            return "";
        }
        return getString(args.getInt(messageArg));
    }

    @Override
    public @Nonnull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setCancelable(false);

        return dialog;
    }
}
