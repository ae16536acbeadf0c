/*
 * Robolectric test that inflates the app's layouts, except those in NEED_CONTROLLER, under two
 * themes and measures and lays each one out in an 800 by 480 frame. All failures are gathered into
 * one report.
 */
package com.brarorex.android;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    // These hold views that read the device configuration when built, so they need a running controller.
    private static final List<String> NEED_CONTROLLER =
            Arrays.asList("activity_main", "fragment_scan_actions", "fragment_scan_details");

    @Test
    public void everyLayoutInflatesAndLaysOutUnderBothThemes() throws Exception {
        List<String> failures = new ArrayList<>();
        for (int theme : new int[] {R.style.Theme_PaperCut, R.style.Theme_Pmitc}) {
            Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
            // A theme missing one of these attributes fails here at once, before any layout is
            // tried under it.
            for (int attr : new int[] {R.attr.papercutPrimaryColor, R.attr.papercutAccentColor,
                    R.attr.scanFieldTextColorHint, R.attr.tintedRadioGroupCheckedBackgroundColor,
                    R.attr.tintedRadioGroupUncheckedBackgroundColor, R.attr.primaryButtonStyle,
                    R.attr.secondaryButtonStyle}) {
                assertTrue(context.getTheme().resolveAttribute(attr, new TypedValue(), true));
            }
            // Reads layout ids by reflection over R.layout's public static int fields;
            // getInt(null) works because they are static.
            for (Field field : R.layout.class.getFields()) {
                String name = field.getName();
                if (!isAppLayout(name) || NEED_CONTROLLER.contains(name)) {
                    continue;
                }
                try {
                    FrameLayout parent = new FrameLayout(context);
                    LayoutInflater.from(context).inflate(field.getInt(null), parent, true);
                    // Exact specs force a fixed 800 by 480 size, so each layout is measured at
                    // that size whatever size it asks for.
                    parent.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
                    parent.layout(0, 0, 800, 480);
                } catch (RuntimeException e) {
                    failures.add(name + ": " + e);
                }
            }
        }
        // The joined list is the assertion message, shown only when the list is not empty.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }

    /**
     * For example, a name beginning with abc_ is skipped, while fragment_scan_details passes the
     * pattern.
     */
    private static boolean isAppLayout(String name) {
        // The support libraries' own layouts share this R class.
        return !name.matches("(abc|design|mtrl|notification|support|select_dialog|custom_dialog)_.*");
    }
}
