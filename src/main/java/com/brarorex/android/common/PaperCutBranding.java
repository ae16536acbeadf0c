/*
 * Reads the colour values that the current theme assigns to the two branding attributes, following
 * attribute references through to the final value.
 */
package com.brarorex.android.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.brarorex.android.R;

public class PaperCutBranding
{
// -------------------------- STATIC METHODS --------------------------

    public static int getPrimaryColor(Context context)
    {
        return getColor(R.attr.papercutPrimaryColor, context);
    }

    public static int getAccentColor(Context context)
    {
        return getColor(R.attr.papercutAccentColor, context);
    }

    private static int getColor(int attr, Context context)
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The boolean result is ignored; if the theme does not define the attribute, data keeps
        // the fresh TypedValue's default of 0.
        theme.resolveAttribute(attr, typedValue, true);

        return typedValue.data;
    }

// --------------------------- CONSTRUCTORS ---------------------------

    private PaperCutBranding()
    {
    }
}
