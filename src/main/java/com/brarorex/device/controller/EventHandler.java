/*
 * Callbacks from Controller to the UI layer about the foreground, login screen, card swipes,
 * restarts and inactivity.
 */
package com.brarorex.device.controller;

public interface EventHandler
{
    void safeToBringToForegroundUpdated();

    void initialLoginUiRequired();

    void foregroundRequired();

    void cardSwipedToLogin(String cardValue);

    void restartRequired(String message);

    void restarted();

    void onInactivityDetectedWithoutLoggedInUser(boolean shouldSetLocale);
}
