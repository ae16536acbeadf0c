package com.brarorex.android.auth;

/**
 * LoginFragment handles the types "CARD", "ID" and "AUTO_LOGIN"; for "ID", value is the user ID.
 */
public interface LoginRequestedListener {

    /**
     * Called when login is requested from one of the child fragments.
     *
     * @param loginType The type of login being performed.
     * @param value     The value of the login credential (username, PIN etc.).
     * @param pin       The PIN if required for authentication.
     */
    void loginRequested(String loginType, String value, String pin);
}
