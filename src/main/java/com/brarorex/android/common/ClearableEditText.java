package com.brarorex.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Enhanced {@link android.widget.EditText} that supports a clear button which deletes the text
 * when clicked.
 * <p>
 * This class is RTL aware.
 * </p>
 */
public class ClearableEditText extends TextInputEditText {

    /**
     * Clear button image (can only have one, regardless of RTL mode)
     */
    private Drawable clearButton;

    /**
     * <p>
     * Transparent image
     * </p>
     * <p>
     * (We need to keep text from shifting when the clear image isn't present, so we can use an
     * invisible one in its place)
     * </p>
     */
    private Drawable space;

    /**
     * All compound drawables for this instance (always length 4)
     */
    private Drawable[] compoundDrawables;

    /**
     * Position of the drawable where the clear button will appear
     */
    private int drawableEndPos = 2;

    /**
     * Listener to be notified for focus changes
     */
    private OnFocusChangeListener focusChangeListener;

    /**
     * Listener to be notified for touch changes
     */
    private OnTouchListener touchListener;

    /**
     * A simple constructor that is used to inflate a {@link ClearableEditText} from Java code.
     *
     * @param context The {@link Context} to be used
     */
    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    /**
     * A simple constructor that is used to inflate a {@link ClearableEditText} from an XML layout.
     *
     * @param context The {@link Context} to be used
     * @param attrs   The {@link AttributeSet} defined for this View in the XML layout
     */
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * A simple constructor that is used to inflate a {@link ClearableEditText} from an XML layout.
     *
     * @param context  The {@link Context} to be used
     * @param attrs    The {@link AttributeSet} defined for this View in the XML layout
     * @param defStyle The default style to be applied to this {@link ClearableEditText} from the
     *                 current theme
     */
    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Updates right (or left in RTL mode) drawable visibility of the edit texts based on focus and content.
     * <p>
     * This will never move the text, even if client sets text alignment to center
     * </p>
     */
    private void updateClearButtonVisibility() {
        if (clearButton == null) {
            return;
        }

        // The button shows only while the field both holds text and has focus; otherwise the
        // invisible spacer fills the slot.
        boolean showClearButton = (!TextUtils.isEmpty(getText()) && hasFocus());
        // Index 0 is the left slot and 2 the right, matching the left, top, right, bottom order of
        // setCompoundDrawables.
        compoundDrawables[drawableEndPos] = showClearButton ? clearButton : space;
        // setCompoundDrawables uses each drawable's existing bounds, so the spacer must already
        // carry the button's width.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Attempts to get the drawable for the clear button
        compoundDrawables = getCompoundDrawables();
        // The end drawable is taken as the clear button only once. Later layouts find the button
        // or the spacer in that slot, and the null check keeps the spacer from being captured.
        if (compoundDrawables[drawableEndPos] != null && clearButton == null) {
            clearButton = compoundDrawables[drawableEndPos];
            space = new ShapeDrawable();
            // Width matches the button and height is zero, so the text padding stays the same. For
            // example, a 48 px wide button gives a 48 x 0 spacer.
            space.setBounds(0, 0, clearButton.getIntrinsicWidth(), 0);
        }

        updateClearButtonVisibility();
    }

    private void init() {
        Configuration config = getResources().getConfiguration();
        // The end slot is chosen once, from the resource configuration at construction.
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            drawableEndPos = 0;
        }

        // Installed through super because this class's own setOnTouchListener only stores the
        // caller's listener.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (clearButton != null && event.getAction() == MotionEvent.ACTION_UP) {
                    Rect buttonRect;
                    if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
                        // The hit area is the end padding strip. getTotalPaddingEnd includes the
                        // drawable, so a width of 400 with 60 of end padding gives x from 340 to
                        // 400.
                        buttonRect = new Rect(getWidth() - getTotalPaddingEnd(), 0, getWidth(), getHeight());
                    }
                    else {
                        buttonRect = new Rect(0, 0, getTotalPaddingEnd(), getHeight());
                    }

                    if (buttonRect.contains((int) event.getX(), (int) event.getY())) {
                        setText("");
                        updateClearButtonVisibility();
                        // A tap on the button is consumed here, and the caller's touch listener
                        // never sees it.
                        return true;
                    }
                }

                // Redirects touch events
                return touchListener != null && touchListener.onTouch(v, event);
            }
        });

        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateClearButtonVisibility();

                // Redirects the focus changes
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stub implementation
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stub implementation
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText("") from the clear button.
                updateClearButtonVisibility();
            }
        });
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Stores the listener instead of replacing the internal one. Only one is kept, and null
        // removes it.
        this.focusChangeListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }
}
