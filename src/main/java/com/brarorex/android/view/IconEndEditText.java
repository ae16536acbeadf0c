/*
 * Edit text with a clickable icon at its end. onLayout remembers the end compound drawable and a
 * blank spacer of the same width. When a subclass enables toggling, updateIconVisibility swaps the
 * icon and spacer so the text area never shifts. An up-touch inside the end padding strip fires
 * onIconClick if the icon is shown, or takes focus if the spacer is shown. The view owns the real
 * touch and focus listeners and forwards to the ones callers set. Long click, paste and
 * suggestions are disabled.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.view.Gravity;
import android.view.MotionEvent;

public class IconEndEditText extends AppCompatEditText {
    /**
     * Stays null until a layout sees a non-spacer drawable in the end slot; touches and toggling
     * are inert until then.
     */
    private Drawable endIcon;
    /**
     * Zero-height placeholder with the icon's width.
     */
    private Drawable space;
    /**
     * Caller-supplied listeners are kept here because the superclass slots hold this view's own
     * listeners.
     */
    private OnFocusChangeListener focusChangeListener;
    private OnTouchListener touchListener;
    /**
     * Snapshot taken at each layout; toggling writes into it and touch handling compares against
     * it.
     */
    private Drawable[] compoundDrawables;
    private OnClickListener onIconClickListener;
    /**
     * Index in left/top/right/bottom order: 2 is right, switched to 0 for RTL in init.
     */
    private int drawableEndPos = 2;

    public IconEndEditText(final Context context) {
        super(context);
        init();
    }

    public IconEndEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconEndEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected boolean supportsIconVisibilityToggling() {
        return false;
    }

    protected boolean shouldShowIcon() {
        return true;
    }

    protected void updateIconVisibility() {
        // Also protects against compoundDrawables being null before the first layout.
        if (endIcon == null || !supportsIconVisibilityToggling()) {
            return;
        }
        compoundDrawables[drawableEndPos] = shouldShowIcon() ? endIcon : space;
        // setCompoundDrawables uses existing bounds, which is why both the icon and the spacer
        // have bounds set.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        compoundDrawables = getCompoundDrawables();

        //Remember the end icon, and a blank space of the same width to show when it is hidden
        if (compoundDrawables[drawableEndPos] != null && compoundDrawables[drawableEndPos] != space) {
            endIcon = compoundDrawables[drawableEndPos];
            space = new ShapeDrawable();
            space.setBounds(0, 0, endIcon.getIntrinsicWidth(), 0);
        }

        //Get height required by drawable. Set min height of view to be height of drawable
        if (endIcon != null) {
            final int drawableHeight = endIcon.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
            // For example, a 48 px icon with 16 px padding top and bottom needs 80, so a smaller
            // minimum is raised to 80.
            if (getMinHeight() <= drawableHeight) {
                setMinHeight(drawableHeight);
            }
        }
        updateIconVisibility();
    }

    private void init() {
        // Direction is read from the configuration once, at construction.
        final boolean rtl = (getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL);
        if (rtl) {
            drawableEndPos = 0;
        }
        // super is called because this class's own setters only store the caller's listener.
        super.setOnTouchListener(getEndIconOnTouchListener());
        super.setOnFocusChangeListener((v, hasFocus) -> {
            updateIconVisibility();

            if (focusChangeListener != null) {
                focusChangeListener.onFocusChange(v, hasFocus);
            }
        });
        setCustomSelectionActionModeCallback(new CopyPasteDisabledMode());
        setLongClickable(false);
    }

    private OnTouchListener getEndIconOnTouchListener() {
        return (v, event) -> {
            if (endIcon != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The hit area is the end-side total padding, which includes the drawable: the
                    // right strip in LTR, the left strip otherwise.
                    final Rect boundingBox = getLayoutDirection() == LAYOUT_DIRECTION_LTR
                            ? new Rect(getWidth() - getTotalPaddingEnd(), 0, getWidth(), getHeight())
                            : new Rect(0, 0, getTotalPaddingEnd(), getHeight());
                    if (boundingBox.contains((int) event.getX(), (int) event.getY())) {
                        // A visible icon triggers the click; when the spacer is showing, the tap
                        // only focuses the field.
                        if (endIcon.equals(compoundDrawables[drawableEndPos])) {
                            onIconClick();
                        } else {
                            requestFocus();
                        }
                        updateIconVisibility();
                        return true;
                    }

                    // Returning false lets the EditText's own touch handling run for taps outside
                    // the icon.
                    v.performClick();
                    return false;
                }
            }

            // Other actions, or all touches before an icon is known, go to the caller's listener;
            // with none set, they are not consumed.
            return touchListener != null && touchListener.onTouch(v, event);
        };
    }

    /**
     * Override this to set your own go/search/etc behaviour
     */
    protected void onIconClick() {
        if (onIconClickListener != null) {
            onIconClickListener.onClick(this);
        }
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener focusChange) {
        // Deliberately not passed to super: the internal focus listener updates the icon, then
        // calls this one.
        this.focusChangeListener = focusChange;
    }

    @Override
    public void setOnTouchListener(final OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void setGravity(final int gravity) {
        // Uses the text locale's direction, not the view's layout direction.
        boolean isRtl = TextUtils.getLayoutDirectionFromLocale(this.getTextLocale()) == LayoutDirection.RTL;
        int newGravity = gravity;
        if (isRtl) {
            // Only exact START or END values are mirrored; combined values such as
            // START|CENTER_VERTICAL pass through unchanged.
            if (gravity == Gravity.START) {
                newGravity = Gravity.RIGHT;
            } else if (gravity == Gravity.END) {
                newGravity = Gravity.LEFT;
            }
        }
        super.setGravity(newGravity);
    }

    public void setOnIconClickListener(final OnClickListener onIconClickListener) {
        this.onIconClickListener = onIconClickListener;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {
        // Both paste actions are refused by returning false; every other item goes to the
        // superclass.
        return id != android.R.id.paste && id != android.R.id.pasteAsPlainText && super.onTextContextMenuItem(id);
    }
}
