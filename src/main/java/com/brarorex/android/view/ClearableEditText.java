/*
 * Edit text whose end icon is chosen at runtime: a padlock while the field is disabled, or a clear
 * button while it has focus and text. Clicking the clear button clears the text and any error. The
 * base class reads getCompoundDrawables during layout, so the icon returned here is the one it
 * remembers and toggles. A text watcher re-checks visibility after each edit. The drawable used
 * for each icon depends on the controller's app mode.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.view.View;

import com.brarorex.android.R;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;

public class ClearableEditText extends IconEndEditText {

    public ClearableEditText(final Context context) {
        super(context);
        initClearableEditText();
    }

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initClearableEditText();
    }

    public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initClearableEditText();
    }

    @Override
    public Drawable[] getCompoundDrawables() {
        final Drawable[] original = super.getCompoundDrawables();

        if (shouldShowIcon()) {
            // Placeholder used when the app mode is neither PMITC nor MF.
            Drawable icon = new ShapeDrawable();
            // The padlock takes precedence: a disabled field that has focus and text still shows
            // the padlock.
            if (requiresPadlockIcon()) {
                if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
                    icon =  getResources().getDrawable(R.drawable.lock_pmitc);
                }
                else if (Controller.getInstance().getAppMode() == AppMode.MF) {
                    icon =  getResources().getDrawable(R.drawable.lock);
                }
            } else if (requiresClearIcon()) {
                if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
                    icon =  getResources().getDrawable(R.drawable.close_icon_pmitc);
                }
                else if (Controller.getInstance().getAppMode() == AppMode.MF) {
                    icon =  getResources().getDrawable(R.drawable.close_icon);
                }
            }
            // Bounds are set because the base class places drawables by their bounds. It also
            // sizes its blank spacer from this icon's intrinsic width.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

            // The end slot is index 0 (left) in RTL and index 2 (right) otherwise, matching the
            // base class's drawableEndPos.
            final boolean rtl = (getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL);
            return rtl ? new Drawable[]{ icon, original[1], original[2], original[3] } :
                new Drawable[]{ original[0], original[1], icon, original[3] };
        }

        // With no icon to show, the superclass drawables are returned unchanged.
        return original;
    }

    private void initClearableEditText() {
        // The base class forwards icon taps to this listener, passing itself as the view.
        setOnIconClickListener(this::onIconClick);

        // Each edit can change whether the clear icon applies, so visibility is re-checked after
        // every change.
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                updateIconVisibility();
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // do nothing
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // do nothing
            }
        });
    }

    protected void onIconClick(final View view) {
        // Tapping the padlock does nothing; only the clear icon clears.
        if (requiresClearIcon()) {
            setError(null);
            // Clearing fires the text watcher, which hides the icon because the text is now empty.
            setText("");
        }
    }

    /**
     * Returning true makes the base class swap between the icon and its blank spacer.
     */
    protected boolean supportsIconVisibilityToggling() {
        return true;
    }

    protected boolean shouldShowIcon() {
        return requiresPadlockIcon() || requiresClearIcon();
    }

    private boolean requiresClearIcon() {
        // Both conditions are required, so an unfocused field with text shows no clear icon.
        return !TextUtils.isEmpty(getText()) && hasFocus();
    }

    private boolean requiresPadlockIcon() {
        return !isEnabled();
    }
}
