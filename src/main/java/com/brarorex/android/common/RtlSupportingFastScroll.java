/*
 * Adds right-to-left handling to the fast-scroll widget, which builds its view from its own layout
 * and filters touches. init reads the layout direction, inflates the layout into this view, binds
 * the inherited bubble and handle views and hides the bubble. It then reads the XML attributes, so
 * those see the bound views. onTouchEvent then uses the stored direction to decide which presses
 * reach the superclass.
 */
package com.brarorex.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.devbrackets.android.recyclerext.widget.FastScroll;
import com.devbrackets.android.recyclerext.widget.PositionSupportImageView;
import com.devbrackets.android.recyclerext.widget.PositionSupportTextView;
import com.brarorex.android.R;

public class RtlSupportingFastScroll extends FastScroll {

    /**
     * Set once in init from the resource configuration; a later direction change is not seen by
     * this instance.
     */
    private boolean inRtlMode;

    public RtlSupportingFastScroll(Context context) {
        super(context);
    }

    public RtlSupportingFastScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtlSupportingFastScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RtlSupportingFastScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        Configuration config = getResources().getConfiguration();
        inRtlMode = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.fast_scroll_layout, this, true);

        bubble = (PositionSupportTextView) findViewById(R.id.fast_scroll_bubble);
        handle = (PositionSupportImageView) findViewById(R.id.fast_scroll_handle);
        bubble.setVisibility(View.GONE);

        readAttributes(context, attrs);
    }

    /**
     * Only ACTION_DOWN in RTL mode is filtered: with handle x 40 and start padding 8, a press at x
     * 50 returns false without reaching the superclass, while a press at x 45, or any move or up
     * event, goes to super.onTouchEvent.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Discard handle-drag touch events during Rtl mode
        return !(inRtlMode && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > (handle.getX() + ViewCompat.getPaddingStart(handle))) && super.onTouchEvent(event);
    }
}
