package com.brarorex.android.auth;

import java.util.Locale;

/**
 * LanguageSelectionFragment applies the chosen locale on a background thread.
 */
public interface OnLanguageSelectListener {

    /**
     * Notifies the user's selection.
     */
    void onLanguageSelected(Locale locale);
}
