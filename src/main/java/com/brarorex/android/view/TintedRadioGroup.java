/*
 * A radio group that gives each of its radio buttons a background drawn in code each time it is
 * attached to a window. The checked and unchecked fill colours come from two theme attributes and
 * are resolved lazily, then cached per instance. Every background has a 1 px divider-coloured
 * border, and the first and last buttons get rounded outer corners. In any app mode other than
 * PMITC, a checked button also gets a 4 px accent-coloured strip along its bottom edge.
 */
package com.brarorex.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brarorex.android.R;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;

import java.util.ArrayList;
import java.util.List;

public class TintedRadioGroup extends RadioGroup {

    private static final int BORDER_WIDTH_PX = 1;
    private static final int ACCENT_HEIGHT_PX = 4;

    /**
     * A null value means the theme attribute has not been resolved yet, and the getters fill these
     * fields on first use.
     */
    private Integer checkedBackgroudColor;
    private Integer uncheckedBackgroudColor;

    public TintedRadioGroup(Context context) {
        super(context);
    }

    public TintedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Backgrounds are built here and not in the constructors, so radio buttons inflated as
     * children are already present. A button added after attach gets no background until the next
     * attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        List<RadioButton> radioButtons = getRadioButtons();
        int numberOfButtons = radioButtons.size();

        // The position counts radio buttons only, so other child views do not break which button
        // is first or last.
        for (int position = 0; position < radioButtons.size(); position++) {
            RadioButton button = radioButtons.get(position);
            button.setBackground(getBackgroundsForPosition(position, numberOfButtons));
        }
    }

    /**
     * Only direct children are scanned, and they keep their child order, which sets which button
     * counts as first and last.
     */
    private List<RadioButton> getRadioButtons() {
        List<RadioButton> radioButtons = new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view instanceof RadioButton) {
                radioButtons.add((RadioButton) view);
            }
        }
        return radioButtons;
    }

    private int getCheckedBackgroundColor() {
        if (checkedBackgroudColor == null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            // With resolveRefs true, a reference is followed to its final value, and its data
            // field is cached as the colour.
            theme.resolveAttribute(R.attr.tintedRadioGroupCheckedBackgroundColor, typedValue, true);
            checkedBackgroudColor = typedValue.data;
        }

        return checkedBackgroudColor;
    }

    private int getUncheckedBackgroundColor() {
        if (uncheckedBackgroudColor == null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(R.attr.tintedRadioGroupUncheckedBackgroundColor, typedValue, true);
            uncheckedBackgroudColor = typedValue.data;
        }

        return uncheckedBackgroudColor;
    }

    private StateListDrawable getBackgroundsForPosition(int position, int numberOfButtons) {
        StateListDrawable backgrounds = new StateListDrawable();
        // The checked entry must come before the empty state set. StateListDrawable uses the first
        // entry that matches, and an empty set matches every state, so reversing them would show
        // the unchecked look all the time.
        backgrounds.addState(new int[]{android.R.attr.state_checked}, getCheckedBackgroundForPosition(position, numberOfButtons));
        backgrounds.addState(new int[]{}, getUncheckedBackgroundForPosition(position, numberOfButtons));

        return backgrounds;
    }

    private LayerDrawable getCheckedBackgroundForPosition(int position, int numberOfButtons) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(getCheckedBackgroundColor());
        backgroundDrawable.setStroke(BORDER_WIDTH_PX, getResources().getColor(R.color.divider));

        // In PMITC mode the checked background is just the bordered fill, with no accent strip and
        // no corner radii.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            return new LayerDrawable(new Drawable[] { backgroundDrawable });
        } else {
            GradientDrawable accentDrawable = new GradientDrawable();
            accentDrawable.setShape(GradientDrawable.RECTANGLE);
            accentDrawable.setColor(ColorHelper.getAccentColor(getContext()));
            setCornerRadiiForPosition(accentDrawable, position, numberOfButtons);

            LayerDrawable layerListDrawable = new LayerDrawable(new Drawable[] { accentDrawable, backgroundDrawable });
            // The accent layer is inset 4 px from the top and the fill layer 4 px from the bottom.
            // The fill is drawn over the accent, so only the bottom 4 px of accent stays visible
            // as a strip.
            layerListDrawable.setLayerInset(0, 0, ACCENT_HEIGHT_PX, 0, 0);
            layerListDrawable.setLayerInset(1, 0, 0, 0, ACCENT_HEIGHT_PX);

            return layerListDrawable;
        }
    }

    /**
     * This is the same bordered rectangle as the checked fill but in the unchecked colour, and its
     * corners are rounded by position.
     */
    private Drawable getUncheckedBackgroundForPosition(int position, int numberOfButtons) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(getUncheckedBackgroundColor());
        drawable.setStroke(BORDER_WIDTH_PX, getResources().getColor(R.color.divider));
        setCornerRadiiForPosition(drawable, position, numberOfButtons);
        return drawable;
    }

    /**
     * The radii array is in pixels, as four corner pairs: top-left, top-right, bottom-right,
     * bottom-left. With 3 buttons, position 0 gets 2 px top corners, position 1 stays square and
     * position 2 gets 2 px bottom corners. A single button gets all four rounded.
     */
    private void setCornerRadiiForPosition(GradientDrawable drawable, int position, int numberOfButtons) {
        int topEdgeCornerRadius = (position == 0) ? 2 : 0;
        int bottomEdgeCornerRadius = (position == (numberOfButtons - 1)) ? 2 : 0;
        drawable.setCornerRadii(new float[] { topEdgeCornerRadius, topEdgeCornerRadius, topEdgeCornerRadius, topEdgeCornerRadius,
                bottomEdgeCornerRadius, bottomEdgeCornerRadius, bottomEdgeCornerRadius, bottomEdgeCornerRadius });
    }
}
