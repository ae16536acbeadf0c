/*
 * Shows ReleaseController's release failures as auto-dismissing modal dialogs on the fragment,
 * with a shared title. ReleaseController may call it from a background task, so each callback
 * posts its dialog through runOnUiThread. The insufficient-credit case uses a fixed message; the
 * other case shows the text it is given.
 */
package com.brarorex.android.release;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.device.release.ReleaseController;

public class ReleaseErrorHandler implements ReleaseController.ReleaseErrorStatusView {

    private final BaseFragment fragment;

    /**
     * Package-private; each release task creates it with the fragment that owns the dialogs.
     */
    ReleaseErrorHandler(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void unableToReleaseDueToInsufficientCredit() {
        fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PaperCutAlertDialogBuilder(fragment.getContext()).showAutoDismissModalDialog(
                        fragment.getString(R.string.unableToReleasePrintJobTitle),
                        fragment.getString(R.string.printReleaseErrorInsufficientCredit));
            }
        });
    }

    @Override
    public void unableToReleasePrintJobs(final String message) {
        fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PaperCutAlertDialogBuilder(fragment.getContext()).showAutoDismissModalDialog(
                        fragment.getString(R.string.unableToReleasePrintJobTitle), message);
            }
        });
    }
}
