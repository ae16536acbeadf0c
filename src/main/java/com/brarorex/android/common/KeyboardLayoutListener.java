package com.brarorex.android.common;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global layout listener that reports the soft keyboard appearing or going. The keyboard counts as
 * shown while it covers more than 15% of the window below the view, e.g. over 120px of an 800px
 * window. Each hook is called once per change, not on every layout.
 */
public abstract class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final float MIN_KEYBOARD_SHARE = 0.15f;

    private boolean keyboardShown;

    /**
     * The view whose window is watched; while it is null, layouts are ignored.
     */
    public abstract View getView();

    public void onHidingKeyboard() {
    }

    public void onShowingKeyboard() {
    }

    @Override
    public void onGlobalLayout() {
        View view = getView();
        if (view == null) {
            return;
        }

        View rootView = view.getRootView();
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int windowHeight = rootView.getHeight();
        boolean shown = windowHeight - visibleFrame.bottom > windowHeight * MIN_KEYBOARD_SHARE;

        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (shown) {
                onShowingKeyboard();
            } else {
                onHidingKeyboard();
            }
        }
    }
}
