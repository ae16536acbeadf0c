/*
 * Dialog click listener that passes a click to onDialogSingleClick only when the checker's check()
 * returns true. The same checker instance can be passed to several listeners through the protected
 * constructor; the no-argument constructor creates a private one.
 */
package com.brarorex.android.view;

import android.content.DialogInterface;

public abstract class OnDialogSingleClickListener implements DialogInterface.OnClickListener {
    private final SingleClickChecker singleClickChecker;

    protected OnDialogSingleClickListener(final SingleClickChecker singleClickChecker) {
        this.singleClickChecker = singleClickChecker;
    }

    protected OnDialogSingleClickListener() {
        this(new SingleClickChecker());
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (singleClickChecker.check()) {
            onDialogSingleClick(dialog, which);
        }
    }

    public abstract void onDialogSingleClick(final DialogInterface dialog, final int which);
}
