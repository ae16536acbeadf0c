/*
 * An AppCompat button that, unless its layout turns tinting off, takes the accent colour as a
 * background tint state list and gets a foreground colour computed from that accent. Each
 * constructor calls applyTint only after super, so the view is already set up from its attributes
 * when the tint is applied.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.brarorex.android.R;

public class TintedButton extends AppCompatButton {
    public TintedButton(Context context) {
        super(context);
        applyTint(context, null);
    }

    public TintedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context, attrs);
    }

    public TintedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context, attrs);
    }

    private void applyTint(Context context, AttributeSet attrs) {
        if (isTintingEnabled(context, attrs)) {
            // The accent is read once and used for both the background state list and the
            // foreground colour, so the two always match.
            int aColor = ColorHelper.getAccentColor(getContext());
            ViewCompat.setBackgroundTintList(this, ColorHelper.getButtonStateList(aColor));
            ColorHelper.applyColor(this, ColorHelper.getForegroundColor(aColor));
        }
    }

    /**
     * A button made in code (attrs null) is always tinted, and one from XML is tinted unless
     * TintedView_disableTinting is true. The TypedArray is recycled before returning, as the
     * platform requires.
     */
    private boolean isTintingEnabled(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintedView, 0, 0);
        boolean enabled = attrs == null || !typedArray.getBoolean(R.styleable.TintedView_disableTinting, false);
        typedArray.recycle();

        return enabled;
    }
}
