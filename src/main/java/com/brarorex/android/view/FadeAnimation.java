/*
 * Fades views in or out over 500 ms with the view's property animator. fadeIn makes the view
 * visible at alpha 0 and animates alpha to 1. fadeOut animates alpha to 0 and sets the view GONE
 * when the animation ends.
 */
package com.brarorex.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class FadeAnimation {
    private static final int FADE_DURATION_MS = 500;

    private FadeAnimation() {
        // Utility class, do not instantiate
    }

    public static void fadeIn(final View view) {
        // A null listener replaces any listener an earlier fadeOut left on the view's shared
        // animator.
        fadeIn(view, null);
    }

    public static void fadeIn(final View view, final AnimatorListenerAdapter adapter) {
        // Alpha is reset first, so a fade always starts from fully transparent even if the view
        // was partly shown.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate()
            .setListener(adapter)
            .setDuration(FADE_DURATION_MS)
            .alpha(1);
    }

    public static void fadeOut(final View view) {
        final AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // GONE is applied only after the fade, so the layout collapses once the view is
                // invisible.
                view.setVisibility(View.GONE);
            }
        };
        view.animate()
            .setListener(listenerAdapter)
            .setDuration(FADE_DURATION_MS)
            .alpha(0);
    }
}
