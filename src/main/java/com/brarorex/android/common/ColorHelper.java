package com.brarorex.android.common;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to set up colors and update UI to reflect those colors.
 */
public class ColorHelper {

    private static final Logger logger = LoggerFactory.getLogger(ColorHelper.class);
    /**
     * Luminance runs from 0 to 1. A color above this counts as light and gets black text.
     */
    private static final double MEDIUM_LUMINANCE = .5d;
    /**
     * Subtracted from the HSV value (brightness) component, not saturation. For example, 0.80
     * becomes 0.65.
     */
    private static final float DARKER_SATURATION_OFFSET = -0.15f;
    /**
     * Alpha out of 255, about 60% opaque, used for the disabled button state.
     */
    private static final int SEMI_TRANSPARENT_ALPHA = 153;

    @ColorInt
    private static final int DEFAULT_ACCENT_COLOR = Color.parseColor("#00b49d");
    @ColorInt
    private static final int DEFAULT_PRIMARY_COLOR = Color.parseColor("#39b54a");

    @ColorInt
    private static int accentColor = DEFAULT_ACCENT_COLOR;
    @ColorInt
    private static int primaryColor = DEFAULT_PRIMARY_COLOR;

    @ColorInt
    static int getPrimaryColor() {
        return primaryColor;
    }

    static void setPrimaryColor(String primaryColor) {
        ColorHelper.primaryColor = getColor(primaryColor, DEFAULT_PRIMARY_COLOR);
    }

    @ColorInt
    public static int getAccentColor() {
        return accentColor;
    }

    static void setAccentColor(String accentColor) {
        ColorHelper.accentColor = getColor(accentColor, DEFAULT_ACCENT_COLOR);
    }

    /**
     * A value of "DEFAULT" in any letter case, or a string Color.parseColor rejects, yields the
     * built-in fallback color.
     */
    @ColorInt
    private static int getColor(String color, @ColorInt int defaultColor) {
        if (!"DEFAULT".equalsIgnoreCase(color)) {
            try {
                // The fallback parameter is overwritten only when parsing succeeds.
                defaultColor = Color.parseColor(color);
            } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException e) {
                logger.error("Failed to parse color {}, using default", color);
            }
        }
        return defaultColor;
    }

    @ColorInt
    private static int getDarkerColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] + DARKER_SATURATION_OFFSET;
        return Color.HSVToColor(hsv);
    }

    @ColorInt
    private static int getSemiTransparentColor(@ColorInt int color) {
        return Color.argb(SEMI_TRANSPARENT_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static ColorStateList getButtonStateList(@ColorInt int color) {
        // ColorStateList takes the first row that matches. Pressed must come before enabled, or a
        // pressed enabled button would match enabled and never darken.
        int[][] states = {
                {android.R.attr.state_pressed},
                {android.R.attr.state_enabled},
                {-android.R.attr.state_enabled}};

        // These colors pair with the states above row by row: pressed, enabled, disabled.
        int[] colors = { getDarkerColor(color), color, getSemiTransparentColor(color)};
        return new ColorStateList(states, colors);
    }

    /**
     * Return a readable foreground color (black or white) from a given background color.
     */
    @ColorInt
    public static int getForegroundColor(@ColorInt int backgroundColor) {
        return isColorLight(backgroundColor) ? Color.BLACK : Color.WHITE;
    }

    private static boolean isColorLight(@ColorInt int color) {
        return ColorUtils.calculateLuminance(color) > MEDIUM_LUMINANCE;
    }

    /**
     * Sets the drawable color of the given text view to the dark accent color in relativeDrawables. Top, end, bottom and start drawables will be colored.
     * If other views use the same buttons, do not use this method as it would apply the wrong color to them.
     */
    public static void applyDarkAccentColor(TextView textView) {
        int darkAccentColor = getDarkAccentColor();
        Drawable[] relativeDrawables = textView.getCompoundDrawablesRelative();
        for (int i = 0; i < relativeDrawables.length; i++) {
            relativeDrawables[i] = applyColor(relativeDrawables[i], darkAccentColor);
        }

        // getCompoundDrawablesRelative returns start, top, end, bottom, so indexes 0 to 3 go back
        // to the same sides. The wrapped drawables are set back because wrap may return a
        // different instance.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(relativeDrawables[0], relativeDrawables[1], relativeDrawables[2], relativeDrawables[3]);
        textView.setTextColor(darkAccentColor);
    }

    @ColorInt
    public static int getDarkAccentColor() {
        int darkAccentColor = getAccentColor();
        // A light accent is darkened only once. If the result is still light, it is returned as it
        // is.
        if (isColorLight(darkAccentColor)){
            darkAccentColor = getDarkerColor(darkAccentColor);
        }
        return darkAccentColor;
    }

    /**
     * Changes the color of an existing drawable to the given color.
     * The wrapped drawable is returned.
     */
    public static Drawable applyColor(@Nullable Drawable drawable, @ColorInt int color) {
        Drawable wrapped = drawable;
        if (drawable != null) {
            wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, color);
        }
        return wrapped;
    }

    /**
     * Sets the color of drawables (start, top, end, bottom) and text of a TextView.
     */
    public static void applyColor(TextView textView, @ColorInt int color) {
        Drawable[] relativeDrawables = textView.getCompoundDrawablesRelative();
        for (int i = 0; i < relativeDrawables.length; i++) {
            relativeDrawables[i] = ColorHelper.applyColor(relativeDrawables[i], color);
        }
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(relativeDrawables[0], relativeDrawables[1], relativeDrawables[2], relativeDrawables[3]);
        textView.setTextColor(color);
    }
}
