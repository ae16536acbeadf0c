package com.brarorex.device.init;

/**
 * Gets notified of changes to the current locale.
 */
public interface LocaleObserver {

    /**
     * Callback for when the current locale has changed.
     */
    void localeChanged();
}
