/*
 * Shows and hides a progress view with alpha animations on the view's property animator. show
 * waits 300 ms, then fades in over 400 ms, and the listener makes the view VISIBLE when the
 * animation starts. hide fades out over 200 ms and sets GONE when the animation ends or is
 * cancelled. Exceptions from starting either animation are logged and not rethrown.
 */
package com.brarorex.android.view;

import android.animation.Animator;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressIndicator {
    private static final Logger logger = LoggerFactory.getLogger(ProgressIndicator.class);
    private final View progressView;

    public ProgressIndicator(final View progressView) {
        this.progressView = progressView;
    }

    public void show() {
        try {
            progressView.animate()
                    .alpha(1f)
                    .setStartDelay(300)
                    .setDuration(400)
                    .setListener(new ShowHideAnimatorListener(true));
        } catch (final Exception e) {
            logger.warn("Failed to show", e);
        }
    }

    public void hide() {
        try {
            progressView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new ShowHideAnimatorListener(false));
        } catch (final Exception e) {
            logger.warn("Failed to hide", e);
        }
    }

    /**
     * Inner class so it can reach progressView. The flag picks which callbacks change visibility.
     */
    private class ShowHideAnimatorListener implements Animator.AnimatorListener {
        private final boolean show;

        ShowHideAnimatorListener(final boolean show) {
            this.show = show;
        }

        @Override
        public void onAnimationStart(final Animator animation) {
            if (show) {
                // Only a show animation changes visibility at start; the alpha then rises from its
                // current value.
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            if (!show) {
                progressView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(final Animator animation) {
            // A cancelled hide still ends GONE, the same as a completed one.
            if (!show) {
                progressView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {
            //NO-OP
        }
    }
}
