/*
 * Shows a numeric field with increment and decrement buttons, reading optional minValue and
 * maxValue attributes that default to 0 and Integer.MAX_VALUE. Value reads, writes, bounds and the
 * change listener are all passed straight to the NumberPickerValue field. A tap steps the value by
 * one; a long press keeps stepping until the finger lifts or the gesture is cancelled. While the
 * view is attached and visible, a global layout listener clears the field's focus when the soft
 * keyboard hides, which commits any typed value.
 */
package com.brarorex.android.view.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brarorex.android.R;
import com.brarorex.android.common.KeyboardLayoutListener;

public class NumberPicker extends LinearLayout {
    private static final int DECREMENT_AMOUNT = -1;
    private static final int INCREMENT_AMOUNT = 1;
    private final NumberPickerValue valueView;
    private final KeyboardLayoutListener hideKeyboardListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The styled attributes are read and recycled before inflation, since only the two bounds
        // are needed from them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, 0, 0);
        int minValue = a.getInt(R.styleable.NumberPicker_minValue, 0);
        int maxValue = a.getInt(R.styleable.NumberPicker_maxValue, Integer.MAX_VALUE);
        a.recycle();

        // Inflating with this as root attaches the layout to the picker, so the ids below are
        // found among its children.
        View mainView = inflate(getContext(), R.layout.component_number_picker, this);
        valueView = (NumberPickerValue) mainView.findViewById(R.id.numberPickerValue);
        // Must run after valueView is assigned, because the bounds live in the field's validator,
        // which also clamps any existing text.
        setBounds(minValue, maxValue);

        // Clear focus from the value field when the keyboard is hidden
        hideKeyboardListener = new KeyboardLayoutListener() {
            @Override
            public View getView() {
                return valueView;
            }

            @Override
            public void onHidingKeyboard() {
                if (valueView.hasFocus()) {
                    valueView.clearFocus();
                }
            }
        };

        // Both buttons share one helper; only the sign of the amount differs.
        incrementValueOnClick(mainView.findViewById(R.id.incrementButton), INCREMENT_AMOUNT);
        incrementValueOnClick(mainView.findViewById(R.id.decrementButton), DECREMENT_AMOUNT);
    }

    private void setBounds(int minValue, int maxValue) {
        valueView.setBounds(minValue, maxValue);
    }

    public void setValue(int value) {
        valueView.setValue(value);
    }

    public int getValue() {
        return valueView.getValue();
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        valueView.setOnChangeListener(onChangeListener);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            onViewAvailable();
        } else {
            onViewNotAvailable();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onViewAvailable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onViewNotAvailable();
    }

    /**
     * Stopping the repeat keeps the handler from stepping a hidden or detached field, and removing
     * the listener stops keyboard checks until the view is available again.
     */
    private void onViewNotAvailable() {
        valueView.cancelRepeatingIncrement();
        valueView.clearFocus();
        getViewTreeObserver().removeOnGlobalLayoutListener(hideKeyboardListener);
    }

    private void onViewAvailable() {
        // Removing first keeps a single registration when attach and visibility changes both call
        // this.
        getViewTreeObserver().removeOnGlobalLayoutListener(hideKeyboardListener);
        getViewTreeObserver().addOnGlobalLayoutListener(hideKeyboardListener);
    }

    private void incrementValueOnClick(View view, int amount) {
        // Change value on short click
        view.setOnClickListener(clickedView -> valueView.increment(amount));

        // Change value on long click press
        view.setOnLongClickListener(longClickedView -> {
            valueView.incrementRepeatedly(amount);
            // Returning true consumes the long press, so lifting the finger does not also fire a
            // single-step click.
            return true;
        });

        // Cancel repeating on release
        view.setOnTouchListener((touchedView, event) -> {
            // Returning false leaves the event for the click and long-click handling; up or cancel
            // ends a repeat started by a long press.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                valueView.cancelRepeatingIncrement();
            }
            return false;
        });
    }
}
