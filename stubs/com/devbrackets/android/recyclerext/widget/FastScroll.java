// Stand-in for the recyclerext library's FastScroll: a handle that follows and drags a RecyclerView.
package com.devbrackets.android.recyclerext.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.devbrackets.android.recyclerext.animation.FastScrollHandleVisibilityAnimation;

/**
 * Overlays a list with a handle at its end edge. The handle follows the list's scroll position,
 * slides in while the list scrolls and out again once it has been still for a second. Dragging the
 * handle scrolls the list and, when the adapter implements FastScrollPopupCallbacks, shows that
 * item's text in the bubble.
 */
public class FastScroll extends FrameLayout {
    private static final int HIDE_HANDLE_DELAY_MS = 1000;

    protected PositionSupportTextView bubble;
    protected PositionSupportImageView handle;

    private RecyclerView recyclerView;
    private boolean dragging;
    private boolean handleShown = true;
    private final Runnable hideHandle = () -> {
        if (handleShown && !dragging) {
            handleShown = false;
            handle.startAnimation(new FastScrollHandleVisibilityAnimation(handle, false));
        }
    };

    public FastScroll(Context context) {
        this(context, null);
    }

    public FastScroll(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FastScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Creates the bubble and the handle. Subclasses may inflate their own instead.
     */
    protected void init(Context context, AttributeSet attrs) {
        bubble = new PositionSupportTextView(context);
        handle = new PositionSupportImageView(context);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
        addView(handle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
        bubble.setVisibility(GONE);
        readAttributes(context, attrs);
    }

    /**
     * Colours the handle and the bubble with the view's or the theme's android:colorAccent.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.colorAccent });
        int colour = a.getColor(0, Color.GRAY);
        a.recycle();
        setHandleColor(colour);
        setBubbleColor(colour);
    }

    public void setHandleColor(int colour) {
        ViewCompat.setBackgroundTintList(handle, ColorStateList.valueOf(colour));
    }

    public void setBubbleColor(int colour) {
        ViewCompat.setBackgroundTintList(bubble, ColorStateList.valueOf(colour));
    }

    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                if (dragging) {
                    return;
                }
                int range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
                setHandlePosition(range <= 0 ? 0f : (float) list.computeVerticalScrollOffset() / range);
                // A layout change reports (0, 0); only a real scroll brings the handle in.
                if (dy != 0) {
                    showHandle();
                    hideHandleLater();
                }
            }
        });
        hideHandleLater();
    }

    /**
     * A touch-down left of the handle is not taken, so it reaches the list below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < handle.getX()) {
                    return false;
                }
                dragging = true;
                showHandle();
                if (recyclerView.getAdapter() instanceof FastScrollPopupCallbacks) {
                    bubble.setVisibility(VISIBLE);
                }
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(GONE);
                hideHandleLater();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Maps the touch height to an item: at 40% of this view's height a 50-item list is scrolled
     * to put item 20 at the top.
     */
    private void scrollListTo(float y) {
        float fraction = Math.max(0f, Math.min(1f, y / getHeight()));
        setHandlePosition(fraction);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min(count - 1, (int) (fraction * count));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (adapter instanceof FastScrollPopupCallbacks) {
            bubble.setText(((FastScrollPopupCallbacks) adapter).getFastScrollPopupText(position));
        }
    }

    private void setHandlePosition(float fraction) {
        handle.setY(fraction * (getHeight() - handle.getHeight()));
        bubble.setY(handle.getY());
    }

    private void showHandle() {
        removeCallbacks(hideHandle);
        if (!handleShown) {
            handleShown = true;
            handle.startAnimation(new FastScrollHandleVisibilityAnimation(handle, true));
        }
    }

    private void hideHandleLater() {
        removeCallbacks(hideHandle);
        postDelayed(hideHandle, HIDE_HANDLE_DELAY_MS);
    }

    /**
     * Implemented by the adapter to give the bubble's text for an item.
     */
    public interface FastScrollPopupCallbacks {
        String getFastScrollPopupText(int position);
    }
}
