/*
 * Shows how much money a change saves, in a tooltip, or a progress spinner while the amount is
 * being worked out. displayProgress shows the spinner and hides the tooltip. handleSavings hides
 * the spinner and shows the tooltip only for a positive change. isSavingsDisplayed makes the
 * fade-in run only when the tooltip goes from hidden to shown; later amounts just update its text.
 */
package com.brarorex.android.release;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.FadeAnimation;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.util.CostComparator;

public class CostSavingsView extends LinearLayout {

    private View costSavingsTooltip;
    private TextView costSavingsText;
    private View progressSpinner;

    private boolean isSavingsDisplayed;

    public CostSavingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CostSavingsView(Context context) {
        super(context);
        init();
    }

    void handleSavings(double jobCostChange) {
        progressSpinner.setVisibility(GONE);
        // Compared through CostComparator rather than with >. For example, 1.5 shows the saved
        // text, while 0 or a negative change hides the tooltip.
        if (CostComparator.isGreaterThan(jobCostChange, 0.0)) {
            displayCostSavings(jobCostChange);
        } else {
            hideCostSavings();
        }
    }

    void hide() {
        // Passing zero takes the hide path, which also hides the spinner.
        handleSavings(0);
    }

    void displayProgress() {
        progressSpinner.setVisibility(VISIBLE);
        hideCostSavings();
    }

    private void init() {
        final View root = inflate(getContext(), R.layout.component_cost_savings, this);
        costSavingsTooltip = root.findViewById(R.id.costSavingsTooltip);
        costSavingsText = root.findViewById(R.id.costSavingsText);
        progressSpinner = root.findViewById(R.id.costSavingsProgressSpinner);
    }

    private void displayCostSavings(double costChange) {
        final String formattedCost = GlobalConfig.getInstance().formatBalance(costChange);
        costSavingsText.setText(getResources().getString(R.string.saved, formattedCost));
        if (!isSavingsDisplayed) {
            FadeAnimation.fadeIn(costSavingsTooltip);
            isSavingsDisplayed = true;
        }
    }

    private void hideCostSavings() {
        // Resetting the flag lets the next positive amount fade the tooltip in again.
        isSavingsDisplayed = false;
        costSavingsTooltip.setVisibility(View.GONE);
    }
}
