/*
 * An AppCompat image view whose drawable is coloured with the dark accent colour when it is built,
 * unless its layout sets disableTinting to true. The colour is applied once in the constructors
 * only.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brarorex.android.R;

public class TintedImageView extends AppCompatImageView {
    public TintedImageView(Context context) {
        super(context);
        applyTint(context, null);
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context, attrs);
    }

    public TintedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context, attrs);
    }

    private void applyTint(Context context, AttributeSet attrs) {
        if (isTintingEnabled(context, attrs)) {
            // getDrawable() returns whatever drawable super set from the attributes, so an image
            // set later through setImageDrawable is not coloured by this class.
            ColorHelper.applyColor(getDrawable(), ColorHelper.getDarkAccentColor(getContext()));
        }
    }

    /**
     * A view built in code (attrs null) is always tinted. From XML, only a true disableTinting
     * turns tinting off. The TypedArray is recycled before returning.
     */
    private boolean isTintingEnabled(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintedView, 0, 0);
        boolean enabled = attrs == null || !typedArray.getBoolean(R.styleable.TintedView_disableTinting, false);
        typedArray.recycle();

        return enabled;
    }
}
