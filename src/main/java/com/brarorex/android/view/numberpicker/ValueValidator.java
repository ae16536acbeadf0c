/*
 * Rewrites an EditText's text into an integer within the configured bounds: blank or unparsable
 * text becomes min, numbers outside the range clamp to the nearer bound, and leading zeros are
 * stripped. Before setBounds is called, the text is left unchanged.
 */
package com.brarorex.android.view.numberpicker;

import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

public class ValueValidator {
    private Integer min;
    private Integer max;

    void setBounds(int minValue, int maxValue) {
        min = minValue;
        max = maxValue;
    }

    void validate(EditText valueText) {
        if (min == null || max == null) {
            // Bounds not set
            return;
        }

        String value = valueText.getText().toString();
        if (StringUtils.isBlank(value)) {
            valueText.setText(String.valueOf(min));
            return;
        }

        try {
            // Parsing as a long lets text beyond the int range, such as 99999999999, still compare
            // against the bounds.
            long longValue = Long.parseLong(value);
            if (longValue > max) {
                valueText.setText(String.valueOf(max));
                return;
            } else if (longValue < min) {
                valueText.setText(String.valueOf(min));
                return;
            }
        } catch (NumberFormatException e) {
            valueText.setText(String.valueOf(min));
            return;
        }

        // For example 007 becomes 7 and 000 becomes 0; -05 starts with a minus sign and stays
        // unchanged.
        if (StringUtils.startsWith(value, "0")) {
            String stripped = StringUtils.stripStart(value, "0");
            // A value made only of zeros keeps a single zero
            valueText.setText(stripped.isEmpty() ? "0" : stripped);
        }
    }
}
