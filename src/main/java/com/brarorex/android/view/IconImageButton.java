package com.brarorex.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.brarorex.android.R;

/**
 * Using the default image button colors doesn't work so well under multiple themes.  This class provides
 * standard colors for the image button, taken from the "color" attribute or a default color state list.
 */
public class IconImageButton extends AppCompatImageButton {
    private final ColorStateList colorStateList;

    public IconImageButton(final Context context) {
        this(context, null);
    }

    public IconImageButton(final Context context, final AttributeSet attrs) {
        // Passing imageButtonStyle as the default style keeps the theme's image-button look when
        // inflated from XML.
        this(context, attrs, R.attr.imageButtonStyle);
    }

    public IconImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        colorStateList = getColorStateList(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Recomputed on every state change, such as pressed or disabled. Any state not in the list
        // falls back to colour 0.
        setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
    }

    private ColorStateList getColorStateList(final Context context, final AttributeSet attrs) {
        // The TypedArray is recycled as soon as the colour is read, so it is not used after this.
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.IconImageButton, 0, 0);
        ColorStateList tintList = styled.getColorStateList(R.styleable.IconImageButton_color);
        styled.recycle();

        // Most likely we didn't include the "color" parameter in our layout file
        if (tintList == null) {
            // The built-in list from R.color.icon_image_button is the fallback.
            tintList = ColorHelper.getColorStateList(context, R.color.icon_image_button);
        }

        return tintList;
    }
}
