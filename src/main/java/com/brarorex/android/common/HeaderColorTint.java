/*
 * Colors a header background, by default with the theme's primary color, and in MF app mode also
 * tints the logo with the matching foreground color.
 */
package com.brarorex.android.common;

import android.view.View;
import android.widget.ImageView;

import com.brarorex.android.view.ColorHelper;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;

public class HeaderColorTint {

    private HeaderColorTint() {
        // do not instantiate
    }

    public static void apply(View header, ImageView logo) {
        apply(header, logo, ColorHelper.getPrimaryColor(header.getContext()));
    }

    public static void apply(View header, ImageView logo, int color) {
        header.setBackgroundColor(color);
        // In other modes the logo keeps its existing colors.
        if (Controller.getInstance().getAppMode() == AppMode.MF) {
            logo.setColorFilter(ColorHelper.getForegroundColor(color));
        }
    }

}
