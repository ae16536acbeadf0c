/*
 * View click listener that calls onViewSingleClick only when the checker's check() returns true.
 * Passing one checker to several listeners lets them share it; the no-argument constructor gives
 * each listener its own.
 */
package com.brarorex.android.view;

import android.view.View;

public abstract class OnViewSingleClickListener implements View.OnClickListener {
    private final SingleClickChecker singleClickChecker;

    public OnViewSingleClickListener(final SingleClickChecker singleClickChecker) {
        this.singleClickChecker = singleClickChecker;
    }

    public OnViewSingleClickListener() {
        this(new SingleClickChecker());
    }

    @Override
    public void onClick(final View view) {
        if (singleClickChecker.check()) {
            onViewSingleClick(view);
        }
    }

    public abstract void onViewSingleClick(final View view);
}
