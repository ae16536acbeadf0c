package com.brarorex.android.common;

import android.content.Context;

/**
 * Draws the theme's list divider between list items; orientation is 1 (vertical) or 0
 * (horizontal).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration
{
    public DividerItemDecoration(Context context, int orientation)
    {
        super(context, orientation);
    }
}
