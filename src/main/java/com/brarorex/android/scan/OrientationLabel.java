/*
 * Chooses the text shown for the scan-orientation setting. In MF app mode with auto paper size
 * selected, portrait and landscape are shown as the readable and unreadable strings. In every
 * other case the labels from the scan action are used. apply labels every radio button in a group,
 * while get returns the label for the selected value.
 */
package com.brarorex.android.scan;

import android.content.res.Resources;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brarorex.android.R;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;

class OrientationLabel {

    private OrientationLabel() {
    }

    static void apply(ScanAction scanAction, RadioGroup radioGroup) {
        // This uses the same condition as get, so the button labels and the summary label always
        // agree.
        if (Controller.getInstance().getAppMode() == AppMode.MF && scanAction.isAutoPaperSizeSelected()) {
            Resources resources = radioGroup.getResources();
            String readableText = resources.getString(R.string.orientationReadable);
            String unreadableText = resources.getString(R.string.orientationUnreadable);

            setOrientationLabels(scanAction, radioGroup, readableText, unreadableText);
        } else {
            setOrientationLabels(scanAction, radioGroup);
        }
    }

    static String get(ScanAction scanAction, Resources resources) {
        if (Controller.getInstance().getAppMode() == AppMode.MF && scanAction.isAutoPaperSizeSelected()) {
            // Example: a selected value of "portrait" gives the readable string. Any other value,
            // including null, gives the unreadable string.
            if ("PORTRAIT".equalsIgnoreCase(scanAction.getSelectedSettingValue("scan-orientation"))) {
                return resources.getString(R.string.orientationReadable);
            }

            return resources.getString(R.string.orientationUnreadable);
        }

        return scanAction.getSelectedSettingLabel("scan-orientation");
    }

    /**
     * Child i is matched to option i, so the group's children must be RadioButtons in the same
     * order as the options.
     */
    private static void setOrientationLabels(ScanAction scanAction, RadioGroup radioGroup, String readableText, String unreadableText) {
        int buttonCount = radioGroup.getChildCount();

        for (int i = 0; i < buttonCount; ++i) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);

            // A button whose option value is neither portrait nor landscape keeps its current
            // text.
            if ("PORTRAIT".equalsIgnoreCase(scanAction.getOptionValue("scan-orientation", i))) {
                button.setText(readableText);
            } else if ("LANDSCAPE".equalsIgnoreCase(scanAction.getOptionValue("scan-orientation", i))) {
                button.setText(unreadableText);
            }
        }
    }

    private static void setOrientationLabels(ScanAction scanAction, RadioGroup orientationRadioGroup) {
        int buttonCount = orientationRadioGroup.getChildCount();

        for (int i = 0; i < buttonCount; ++i) {
            RadioButton button = (RadioButton) orientationRadioGroup.getChildAt(i);

            // Here each button takes the scan action's own label for its option index.
            button.setText(scanAction.getOptionLabel("scan-orientation", i));
        }
    }

}
