/*
 * Static colour helpers for theming views. Primary and accent colours are cached in static fields,
 * filled lazily from the branding defaults or replaced by setters. The setters parse a colour
 * string and fall back to the default for "DEFAULT" or for text that cannot be parsed. Other
 * methods derive darker and semi-transparent variants, build a button state list, choose black or
 * white foreground by luminance, and tint drawables and a TextView's compound drawables and text.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.TextView;

import com.brarorex.android.common.PaperCutBranding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorHelper {
    /**
     * Added to the HSV value (brightness) component, not the saturation.
     */
    private static final float DARKER_SATURATION_OFFSET = -0.15f;

    @SuppressWarnings("MagicNumber")
    private static final int SEMI_TRANSPARENT_ALPHA = 110;
    /**
     * Luminance above this counts as a light colour.
     */
    private static final double MEDIUM_LUMINANCE = 0.5;
    private static final Logger logger = LoggerFactory.getLogger(ColorHelper.class);
    /**
     * A null cache means the colour is not loaded yet; each setter overwrites it unconditionally.
     */
    private static Integer primaryColor;
    private static Integer accentColor;

    private ColorHelper() {
        // Utility class
    }

    static int getColor(final Context context, final int id) {
        return ContextCompat.getColor(context, id);
    }

    static ColorStateList getColorStateList(final Context context, final int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    /**
     * Synchronized so the lazy load runs once per null state.
     */
    public static synchronized int getPrimaryColor(final Context context) {
        if (primaryColor == null) {
            primaryColor = PaperCutBranding.getPrimaryColor(context);
        }
        return primaryColor;
    }

    public static void setPrimaryColor(final String colourString, final Context context) {
        // The branding default is looked up on every call, even when the string parses.
        primaryColor = getColor(colourString, PaperCutBranding.getPrimaryColor(context));
    }

    public static synchronized int getAccentColor(final Context context) {
        if (accentColor == null) {
            accentColor = PaperCutBranding.getAccentColor(context);
        }
        return accentColor;
    }

    public static void setAccentColor(final String colourString, final Context context) {
        accentColor = getColor(colourString, PaperCutBranding.getAccentColor(context));
    }

    private static int getColor(final String string, final int defaultColor) {
        // "DEFAULT" matches in any case. Any other text goes to parseColor (for example
        // "#FF0000"), and a parse failure is logged and the default is returned.
        if (!"DEFAULT".equalsIgnoreCase(string)) {
            try {
                return Color.parseColor(string);
            } catch (final IllegalArgumentException e) {
                logger.error("Failed to parse color {}, using default", string);
                return defaultColor;
            }
        }
        return defaultColor;
    }

    private static int getDarkerColor(final int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, a value of 0.9 becomes 0.75; hue and saturation are unchanged.
        hsv[2] += DARKER_SATURATION_OFFSET;
        return Color.HSVToColor(hsv);
    }

    private static int getSemiTransparentColor(final int color) {
        // Keeps the RGB channels and replaces only the alpha.
        return Color.argb(SEMI_TRANSPARENT_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Creates and returns a standard {@link ColorStateList} for button styling.
     * @param focusedColor The color for the enabled state.  Both pressed and disabled states
     *                     are derived from this color
     * @return The {@link ColorStateList} to apply to a button
     */
    public static ColorStateList getButtonStateList(final int focusedColor) {
        // IMPORTANT: order matters! Pressed states first, enabled states, disabled states
        final int[][] states = new int[][] {
                { android.R.attr.state_pressed },
                { android.R.attr.state_enabled },
                { -android.R.attr.state_enabled }
        };

        // Colours pair with states by index. A ColorStateList returns the first state set that
        // matches, and a pressed button is also enabled, so the pressed entry must come first.
        final int[] colors = new int[] {
                getDarkerColor(focusedColor),
                focusedColor,
                getSemiTransparentColor(focusedColor)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Determines and returns the correct foreground color to overlay over the supplied color.  This
     * is either dark or light
     * @param color The color to get the foreground color for
     * @return The correct foreground color
     */
    public static int getForegroundColor(final int color) {
        // White (luminance 1.0) gets black text; pure blue (luminance about 0.07) gets white text.
        return isColorLight(color) ? Color.BLACK : Color.WHITE;
    }

    private static boolean isColorLight(final int color) {
        return ColorUtils.calculateLuminance(color) > MEDIUM_LUMINANCE;
    }

    public static void applyDarkAccentColor(final TextView textView) {
        applyColor(textView, getDarkAccentColor(textView.getContext()));
    }

    static int getDarkAccentColor(final Context context) {
        final int accent = getAccentColor(context);
        // A light accent is darkened by one step; a dark accent is returned unchanged.
        return isColorLight(accent) ? getDarkerColor(accent) : accent;
    }

    public static Drawable applyColor(Drawable drawable, final int color) {
        if (drawable != null) {
            // The wrapped drawable is the one that carries the tint, so callers must use the
            // returned value.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
        }
        return drawable;
    }

    static void applyColor(final TextView textView, final int color) {
        // Relative order is start, top, end, bottom. Null slots stay null through applyColor.
        final Drawable[] compoundDrawables = textView.getCompoundDrawablesRelative();

        for (int i = 0; i < compoundDrawables.length; ++i) {
            final Drawable drawable = compoundDrawables[i];
            final Drawable newDrawable = applyColor(drawable, color);
            compoundDrawables[i] = newDrawable;
        }

        // This call also resets each drawable's bounds to its intrinsic size.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
                compoundDrawables[2], compoundDrawables[3]);
        textView.setTextColor(color);
    }
}
