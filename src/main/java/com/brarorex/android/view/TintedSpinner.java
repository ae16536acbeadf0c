/*
 * A circular indeterminate progress spinner from the CircularProgressBar library, coloured with
 * the accent colour when it is built. applyColor lets callers recolour it at any later time.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.util.AttributeSet;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

public class TintedSpinner extends CircularProgressBar {

    public TintedSpinner(Context context) {
        super(context);
        applyTint();
    }

    public TintedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public TintedSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    private void applyTint() {
        applyColor(ColorHelper.getAccentColor(getContext()));
    }

    /**
     * The library drawable's colour is set only through its Builder, so each call builds and
     * installs a new indeterminate drawable rather than changing the current one.
     */
    public void applyColor(int color) {
        setIndeterminateDrawable(new CircularProgressDrawable.Builder(getContext()).color(color).build());
    }
}
