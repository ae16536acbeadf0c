/*
 * An AppCompat check box whose box drawable is tinted with a state list built from the mainText
 * colour, not the accent, unless its layout sets disableTinting. Every constructor runs the tint
 * step after super, so it acts on a fully set-up view.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.brarorex.android.R;

public class TintedCheckBox extends AppCompatCheckBox {
    public TintedCheckBox(Context context) {
        super(context);
        applyTint(context, null);
    }

    public TintedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context, attrs);
    }

    public TintedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context, attrs);
    }

    private void applyTint(Context context, AttributeSet attrs) {
        if (isTintingEnabled(context, attrs)) {
            // CompoundButtonCompat sets the button tint through one call, whatever the platform
            // level.
            ColorStateList colorStateList = ColorHelper.getButtonStateList(ColorHelper.getColor(getContext(), R.color.mainText));
            CompoundButtonCompat.setButtonTintList(this, colorStateList);
        }
    }

    /**
     * When attrs is null the result is true whatever the TypedArray holds, so a check box built in
     * code cannot opt out. From XML, a missing disableTinting attribute defaults to false, which
     * leaves tinting on. The array is recycled before returning.
     */
    private boolean isTintingEnabled(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintedView, 0, 0);
        boolean enabled = attrs == null || !typedArray.getBoolean(R.styleable.TintedView_disableTinting, false);
        typedArray.recycle();

        return enabled;
    }
}
