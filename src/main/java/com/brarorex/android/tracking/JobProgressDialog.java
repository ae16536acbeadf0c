/*
 * Shows job progress in a non-cancelable dialog inflated from the job_progress layout. Each
 * display call makes its view visible and opens the dialog if it is not already showing, so the
 * dialog appears on the first update. Closing it is left to dismiss().
 */
package com.brarorex.android.tracking;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;

public class JobProgressDialog implements JobProgressView {

    private final AlertDialog dialog;
    private final TextView lockStatus;
    private final View outOfCreditText;

    public JobProgressDialog(ViewGroup parent, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.job_progress, parent, false);

        lockStatus = v.findViewById(R.id.lockStatus);
        outOfCreditText = v.findViewById(R.id.outOfCreditText);

        // setCancelable(false) stops the back key and outside touches from closing the dialog,
        // leaving dismiss() as the way to close it.
        dialog = new PaperCutAlertDialogBuilder(parent.getContext())
                .setView(v)
                .setCancelable(false)
                .create();
    }

    @Override
    public void displayLockStatus(int status) {

        Context context = dialog.getContext();
        // The status value is a string resource id, resolved with the dialog's context.
        String s = context.getString(status);

        lockStatus.setText(s);
        lockStatus.setVisibility(View.VISIBLE);

        showIfNotDisplayed();
    }

    @Override
    public void displayOutOfCredit() {

        // Nothing in this class hides the notice again once it has been shown.
        outOfCreditText.setVisibility(View.VISIBLE);

        showIfNotDisplayed();
    }

    public void dismiss() {

        dialog.dismiss();
    }

    private void showIfNotDisplayed() {

        if (!dialog.isShowing()) {

            dialog.show();
        }
    }
}
