/*
 * Slides a fast-scroll handle horizontally by its own width over 250 ms. It enters from the right
 * when becoming visible and leaves to the right when hiding. A listener sets the handle's
 * visibility when the animation starts and ends.
 */
package com.devbrackets.android.recyclerext.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class FastScrollHandleVisibilityAnimation extends AnimationSet {
    protected static final int DURATION = 250;
    protected final boolean toVisible;

    public FastScrollHandleVisibilityAnimation(View handle, boolean toVisible) {
        // false means child animations keep their own interpolators rather than sharing this set's
        // interpolator.
        super(false);
        this.toVisible = toVisible;

        setup(handle);
    }

    protected void setup(View handle) {
        // The width is read at construction; for a 40-pixel handle, showing moves it from x offset
        // 40 to 0, and hiding moves it from 0 to 40. A handle not yet laid out has width 0 and
        // does not move.
        float handleWidth = handle.getWidth();
        float startX = toVisible ? handleWidth : 0f;
        float endX = toVisible ? 0f : handleWidth;
        TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, 0f, 0f);
        translateAnimation.setDuration(DURATION);
        addAnimation(translateAnimation);

        setAnimationListener(new HandleAnimationListener(handle, toVisible));

        //Makes sure the handle is still "hidden" (otherwise it will appear then animate in)
        if (handle.getVisibility() == View.GONE) {
            handle.setVisibility(View.INVISIBLE);
        }
    }

    protected static class HandleAnimationListener implements AnimationListener {
        protected View handle;
        protected boolean toVisible;

        public HandleAnimationListener(View handle, boolean toVisible) {
            this.handle = handle;
            this.toVisible = toVisible;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            handle.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding ends as INVISIBLE rather than GONE, so the handle keeps its layout space.
            handle.setVisibility(toVisible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Purposefully blank
        }
    }
}
