/*
 * Holds the picker's integer as editable text and keeps it within bounds through a ValueValidator.
 * Steps are saturated to the int range and then clamped by the validator. A long press posts a
 * self-repeating runnable on a Handler every 150 ms. The change listener is told once per single
 * step, once when a repeat run ends, and whenever the field loses focus.
 */
package com.brarorex.android.view.numberpicker;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.brarorex.android.common.SoftKeyboard;
import com.brarorex.android.view.CopyPasteDisabledMode;
import com.brarorex.device.init.ApplicationLocale;

public class NumberPickerValue extends AppCompatEditText {
    private static final int REPEAT_DELAY_MILLIS = 150;
    /**
     * Created with the view on the UI thread, so posted steps run on that thread and may touch the
     * text.
     */
    private final Handler repeatIncrementHandler = new Handler();
    private final ValueValidator validator = new ValueValidator();
    private OnChangeListener onChangeListener;
    private Runnable repeatingIncrement;

    public NumberPickerValue(Context context) {
        super(context);
        init();
    }

    public NumberPickerValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberPickerValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void setBounds(int min, int max) {
        validator.setBounds(min, max);
        validator.validate(this);
        // Sizes the field for the widest bound: max 999 gives three ems.
        setMinEms(String.valueOf(max).length());
    }

    void setValue(int value) {
        // Formats with the application locale, then lets the validator clamp the result.
        setText(String.format(ApplicationLocale.getInstance().getLocale(), "%d", value));
        validator.validate(this);
    }

    void increment(int amount) {
        // Typed text may not have been validated yet if the field still has focus.
        validator.validate(this);
        // The sum is taken as a long so Integer.MAX_VALUE + 1 saturates to Integer.MAX_VALUE
        // instead of wrapping to a negative number.
        long sum = (long) getValue() + amount;
        setValue((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum)));

        // During a repeat run the notification waits for cancelRepeatingIncrement, so listeners
        // see one final value per run.
        if (!isRepeating()) {
            notifyOnChangeListener();
        }
    }

    int getValue() {
        return Integer.valueOf(getText().toString());
    }

    void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    void incrementRepeatedly(int amount) {
        // Ends any earlier run first, reporting its value, so only one runnable is ever queued.
        cancelRepeatingIncrement();
        repeatingIncrement = new Runnable() {
            @Override
            public void run() {
                increment(amount);
                repeatIncrementHandler.postDelayed(this, REPEAT_DELAY_MILLIS);
            }
        };
        // The first step runs at once; later steps follow every REPEAT_DELAY_MILLIS until the
        // callbacks are removed.
        repeatIncrementHandler.post(repeatingIncrement);
    }

    void cancelRepeatingIncrement() {
        if (isRepeating()) {
            repeatIncrementHandler.removeCallbacks(repeatingIncrement);
            // Reports the value the run stopped on before the runnable is dropped.
            notifyOnChangeListener();
            repeatingIncrement = null;
        }
    }

    private void init() {
        setTransformationMethod(null);
        setCustomSelectionActionModeCallback(new CopyPasteDisabledMode());

        // Update the value on focus changed, so value is validated if manually typed
        setOnFocusChangeListener((v, hasFocus) -> {
            // Typed text is only checked and reported once the field loses focus.
            if (!hasFocus) {
                validator.validate(this);
                notifyOnChangeListener();
            }
        });

        // Dismiss the keyboard when the done button is pressed
        setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers the Enter key. Hiding the keyboard lets the picker's layout listener
            // clear focus, which validates and reports the value.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                SoftKeyboard.hide(v.getContext(), v);
                return true;
            }
            return false;
        });
    }

    private boolean isRepeating() {
        return repeatingIncrement != null;
    }

    private void notifyOnChangeListener() {
        if (onChangeListener != null) {
            onChangeListener.onChange(getValue());
        }
    }
}
