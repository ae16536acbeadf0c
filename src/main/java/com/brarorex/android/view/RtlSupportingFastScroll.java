/*
 * FastScroll subclass that inflates its own layout and adds right-to-left support. init records
 * whether the configuration is RTL, finds the bubble and handle, hides the bubble, reads
 * attributes, and tints the handle and bubble with the accent colour. In RTL mode, a touch-down to
 * the right of the handle's start edge is refused, so the rest of that gesture is not delivered to
 * this view.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.devbrackets.android.recyclerext.widget.FastScroll;
import com.devbrackets.android.recyclerext.widget.PositionSupportImageView;
import com.devbrackets.android.recyclerext.widget.PositionSupportTextView;
import com.brarorex.android.R;

public class RtlSupportingFastScroll extends FastScroll {
    /**
     * Set in init from the configuration; not updated afterwards.
     */
    private boolean inRtlMode;

    public RtlSupportingFastScroll(Context context) {
        super(context);
    }

    public RtlSupportingFastScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtlSupportingFastScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RtlSupportingFastScroll(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        inRtlMode = getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL;
        // Attaching to this view puts the layout's children directly inside it, which is why
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.fast_scroll_layout, this, true);

        //Retrieves the widgets
        this.bubble = (PositionSupportTextView) findViewById(R.id.fast_scroll_bubble);
        this.handle = (PositionSupportImageView) findViewById(R.id.fast_scroll_handle);
        // The bubble starts hidden.
        bubble.setVisibility(View.GONE);

        readAttributes(context, attrs);
        applyTint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inRtlMode && event.getAction() == MotionEvent.ACTION_DOWN) {
            // For example, a handle at x 20 with 8 px start padding gives 28, so a down at x 40 is
            // refused.
            float handleStartPos = handle.getX()
                    + ViewCompat.getPaddingStart(handle);

            if (event.getX() > handleStartPos) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
    private void applyTint() {
        // The accent colour comes from the helper's cache, loaded on first use.
        int colour = ColorHelper.getAccentColor(getContext());
        setHandleColor(colour);
        setBubbleColor(colour);
    }
}
