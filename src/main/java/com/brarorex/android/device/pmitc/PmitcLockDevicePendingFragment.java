/*
 * Shows a dialog with no title that the user cannot dismiss, containing one line of text. The text
 * is resolved from a string resource id passed as an int under the "reason" argument. When the
 * argument or the bundle is missing, the text is empty.
 */
package com.brarorex.android.device.pmitc;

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

public class PmitcLockDevicePendingFragment extends DialogFragment {

    /**
     * Holds an int string resource id, not the text itself, because getStringForArg reads it with
     * getInt and resolves it with getString.
     */
    public static final String REASON_ARG = "reason";

    public PmitcLockDevicePendingFragment() {
        // no-args constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pmitc_lock_device_pending, container, false);

        TextView reasonText = (TextView)view.findViewById(R.id.lockDevicePendingReason);

        String reason = getStringForArg(REASON_ARG);
        reasonText.setText(reason);

        return view;
    }

    @Override
    @Nonnull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            // requestFeature has to run before the dialog's content is set, which is why it is
            // done here and not in onCreateView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Back presses and outside taps do not dismiss the dialog, so whoever shows it must also
        // dismiss it.
        setCancelable(false);

        return dialog;
    }

    private String getStringForArg(String argKey) {
        // The empty default covers both a null argument bundle and a bundle without the key.
        String result = "";

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(argKey)) {
                int resourceId = arguments.getInt(argKey);
                result = getString(resourceId);
            }
        }

        return result;
    }

}
