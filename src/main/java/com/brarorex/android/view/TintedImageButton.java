/*
 * An image button that is always tinted: the accent colour becomes its background tint state list,
 * and a foreground colour computed from that accent is set as the colour filter on its image.
 * Unlike most of the other tinted views, it reads no disableTinting attribute.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class TintedImageButton extends AppCompatImageButton {
    public TintedImageButton(Context context) {
        super(context);
        applyTint();
    }

    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    private void applyTint() {
        int backgroundColor = ColorHelper.getAccentColor(getContext());
        setColorFilter(ColorHelper.getForegroundColor(backgroundColor));
        ViewCompat.setBackgroundTintList(this, ColorHelper.getButtonStateList(backgroundColor));
    }
}
