/*
 * An AppCompat text view that applies the dark accent colour to itself when built, unless its
 * layout sets disableTinting to true. The colour is applied only in the constructors, after super
 * has read the attributes.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.brarorex.android.R;

public class TintedTextView extends AppCompatTextView {
    public TintedTextView(Context context) {
        super(context);
        applyTint(context, null);
    }

    public TintedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context, attrs);
    }

    public TintedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context, attrs);
    }

    /**
     * ColorHelper.applyColor receives the view itself here, while TintedImageView passes it a
     * drawable.
     */
    private void applyTint(Context context, AttributeSet attrs) {
        if (isTintingEnabled(context, attrs)) {
            ColorHelper.applyColor(this, ColorHelper.getDarkAccentColor(getContext()));
        }
    }

    /**
     * A view made in code (attrs null) is always tinted, and XML can opt out only through a true
     * disableTinting value. The TypedArray is recycled before the result is returned.
     */
    private boolean isTintingEnabled(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintedView, 0, 0);
        boolean enabled = attrs == null || !typedArray.getBoolean(R.styleable.TintedView_disableTinting, false);
        typedArray.recycle();

        return enabled;
    }
}
