/*
 * Callbacks for session transitions, plus an opt-in for admin sessions.
 */
package com.brarorex.ricoh.ssdk.auth.state;

public interface LoginStateChangeListener {
    void onLoggingOut();
    void onLogin();
    void onLogout();
    boolean notifyForAdminUser();
}
