/*
 * Shows toast messages pinned near the top of the screen and logs each one at debug level; the
 * resource and plain-text overloads both lead into the three-argument form, with a long duration
 * as the default.
 */
package com.brarorex.android.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToastWrapper
{
    private static final int VERTICAL_OFFSET_DP = 96;
    private static final Logger logger = LoggerFactory.getLogger(ToastWrapper.class);

    private ToastWrapper()
    {
        // static use only
    }

    public static void show(final Context context, final int messageResource)
    {
        show(context, context.getString(messageResource));
    }

    public static void show(final Context context, final String message)
    {
        show(context, message, Toast.LENGTH_LONG);
    }

    public static void show(final Context context, final String message, final int duration)
    {
        logger.debug("Toast message: {}", message);

        // Converts the fixed dp offset to pixels, e.g. 96 dp at density 2.0 places the toast 192
        // px below the top edge.
        final float density = context.getResources().getDisplayMetrics().density;

        final Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.TOP,
                0,
                (int) (VERTICAL_OFFSET_DP * density));
        toast.show();
    }
}
