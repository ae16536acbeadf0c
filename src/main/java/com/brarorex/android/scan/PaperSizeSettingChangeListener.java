/*
 * Reacts to a change of paper size. After the base listener has handled the change, it relabels
 * the orientation radio group, because the orientation labels depend on whether auto paper size is
 * selected.
 */
package com.brarorex.android.scan;

import android.widget.RadioGroup;

public class PaperSizeSettingChangeListener extends ScanSettingChangeListener {

    private final RadioGroup orientationRadioGroup;

    PaperSizeSettingChangeListener(ScanFragment scanFragment, String settingId, RadioGroup orientationRadioGroup) {
        super(scanFragment, settingId);

        this.orientationRadioGroup = orientationRadioGroup;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int selectedButtonIndex) {
        super.onCheckedChanged(radioGroup, selectedButtonIndex);

        // The labels are rebuilt from the fragment's current scan action after the base handling
        // has run.
        OrientationLabel.apply(scanFragment.getScanAction(), orientationRadioGroup);
    }
}
