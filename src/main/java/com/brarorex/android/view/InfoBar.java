/*
 * Self-dismissing message bar. It inflates a text view and a dismiss button and starts hidden.
 * display sets the text, icon and background, fades in, and once the fade-in ends schedules a
 * fade-out 3.5 s later. Tapping the bar or its button fades it out early. Every display or dismiss
 * first cancels any pending timer, so an older timer cannot cut short a newer message.
 */
package com.brarorex.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarorex.android.R;

public class InfoBar extends RelativeLayout {
    private static final int TIMEOUT_MS = 3500;
    private final TextView textView;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view.
     */
    private final Handler autoDismiss = new Handler();

    public InfoBar(final Context context) {
        this(context, null);
    }

    public InfoBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View view = inflate(getContext(), R.layout.component_info_bar, this);
        setVisibility(GONE);

        textView = (TextView) view.findViewById(R.id.infoBarText);
        setOnClickListener(infoBar -> dismiss());
        view.findViewById(R.id.infoBarDismissButton)
            .setOnClickListener(dismiss -> dismiss());
    }

    public void display(final String text) {
        // Public messages always use the mainText colour as background and the done icon.
        display(text, getResources().getColor(R.color.mainText), R.drawable.done);
    }

    private void display(final String text, final int backgroundColor, final int icon) {
        removePendingAutoDismiss();
        textView.setText(text);
        // The icon goes on the left, sized to its intrinsic bounds.
        textView.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
        setBackgroundColor(backgroundColor);

        FadeAnimation.fadeIn(this, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);

                // The timer starts after the 500 ms fade-in, so a message stays about 4 s before
                // fading out.
                autoDismiss.postDelayed(InfoBar.this::dismiss, TIMEOUT_MS);
            }
        });
    }

    private void dismiss() {
        removePendingAutoDismiss();
        FadeAnimation.fadeOut(this);
    }

    private void removePendingAutoDismiss() {
        // A null token removes every queued callback and message on this handler.
        autoDismiss.removeCallbacksAndMessages(null);
    }
}
