/*
 * A radio button whose text color and background depend on whether it is checked and on where it
 * sits in a row of buttons. Every constructor sets the state-dependent text colors straight away.
 * The background is set only when a caller passes the button's index and the group size to
 * setPosition. When checked, a white face sits over an accent-colored layer so that a strip of
 * accent shows along the bottom edge. When unchecked, it is a plain light grey rectangle, and only
 * the first and last buttons in the row get rounded corners.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.brarorex.android.R;

public class TintedRadioButton extends AppCompatRadioButton {

    /**
     * Raw pixels, not scaled by screen density, because setLayerInset takes pixel offsets.
     */
    private static final int ACCENT_HEIGHT_PX = 4;

    public TintedRadioButton(Context context) {
        super(context);
        applyTint();
    }

    public TintedRadioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyTint();
    }

    public TintedRadioButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyTint();
    }

    /**
     * The text colors come from the same two background colors that the backgrounds use, so the
     * text stays readable in both states.
     */
    private void applyTint() {
        setTextColor(getTextColors(getCheckedBackgroundColor(), getUncheckedBackgroundColor()));
    }

    /**
     * Sets the background based on the position in the radio group.
     *
     * @param index position
     * @param total number in group
     */
    public void setPosition(int index, int total) {
        // Call this after the button is placed in its group; before that the button keeps whatever
        // background the base class or layout gave it.
        setBackground(getBackgroundsForPosition(index, total));
    }

    private ColorStateList getTextColors(@ColorInt int checkedBackgroundColor,
            @ColorInt int uncheckedBackgroundColor) {
        // ColorStateList returns the color of the first spec that matches the current state, so
        // the checked spec comes first and the negated spec covers every unchecked state.
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_checked }, // checked state
            new int[] { -android.R.attr.state_checked }, // unchecked state
        };

        // define colors in the same index positions as those of their respective states
        int[] colors = new int[] {
            ColorHelper.getForegroundColor(checkedBackgroundColor),
            ColorHelper.getForegroundColor(uncheckedBackgroundColor)
        };

        return new ColorStateList(states, colors);
    }

    private StateListDrawable getBackgroundsForPosition(int index, int total) {
        StateListDrawable background = new StateListDrawable();
        background.addState(
                new int[] { android.R.attr.state_checked },
                getCheckedBackgroundForPosition(index, total)
        );
        // An empty state set matches any state, so this fallback has to be added after the checked
        // entry or it would also win when the button is checked.
        background.addState(
                new int[0],
                getUncheckedBackgroundForPosition(index, total)
        );
        return background;
    }

    private LayerDrawable getCheckedBackgroundForPosition(int index, int total) {
        GradientDrawable main = new GradientDrawable();
        main.setShape(GradientDrawable.RECTANGLE);
        main.setColor(getCheckedBackgroundColor());

        GradientDrawable accent = new GradientDrawable();
        accent.setShape(GradientDrawable.RECTANGLE);
        accent.setColor(ColorHelper.getAccentColor(getContext()));
        setCornerRadiiForPosition(accent, index, total);

        // Later layers draw on top, so the white face (layer 1) covers the accent (layer 0)
        // everywhere except the bottom strip.
        LayerDrawable background = new LayerDrawable(new Drawable[] { accent, main });
        // The accent spans from 4 px below the top down to the bottom, and the face spans from the
        // top down to 4 px above the bottom. Only the accent's last 4 px stay visible. Only the
        // accent gets corner radii.
        background.setLayerInset(0, 0, ACCENT_HEIGHT_PX, 0, 0);
        background.setLayerInset(1, 0, 0, 0, ACCENT_HEIGHT_PX);
        return background;
    }

    private Drawable getUncheckedBackgroundForPosition(int index, int total) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(getUncheckedBackgroundColor());
        setCornerRadiiForPosition(background, index, total);
        return background;
    }

    /**
     * The radii array holds x,y pairs for the corners in the order top-left, top-right,
     * bottom-right, bottom-left. The first value therefore sets both left corners and the second
     * sets both right corners.
     */
    private void setCornerRadiiForPosition(GradientDrawable drawable, int index, int total) {
        int topLeft = index == 0 ? 2 : 0;
        // For example, with total 3, index 0 rounds the left corners by 2 px, index 2 rounds the
        // right corners, and index 1 stays square. With total 1, all four corners are rounded.
        int bottom = index == total - 1 ? 2 : 0;
        drawable.setCornerRadii(new float[] {
                topLeft, topLeft, // top left
                bottom, bottom, // top right
                bottom, bottom, // bottom right
                topLeft, topLeft // bottom left
        });
    }


    /**
     * The color is read from resources on every call rather than cached, so each new drawable
     * picks up the current resource value.
     */
    @ColorInt
    private int getCheckedBackgroundColor() {
        return getResources().getColor(R.color.white);
    }

    @ColorInt
    private int getUncheckedBackgroundColor() {
        return getResources().getColor(R.color.ultraLightGrey);
    }
}
