/*
 * Reports the screen size class by comparing the screenSize string resource with fixed values.
 */
package com.brarorex.android.common;

import android.content.Context;

import com.brarorex.android.R;

public class Screen
{
// ------------------------------ FIELDS ------------------------------

    private final Context context;

// --------------------------- CONSTRUCTORS ---------------------------

    public Screen(Context context)
    {
        this.context = context;
    }

// -------------------------- OTHER METHODS --------------------------

    public boolean isSmallScreen()
    {
        // Exact, case-sensitive match; any value other than "small" or "medium" makes both methods
        // return false.
        return this.context.getString(R.string.screenSize).equals("small");
    }

    public boolean isMediumScreen()
    {
        return this.context.getString(R.string.screenSize).equals("medium");
    }
}
