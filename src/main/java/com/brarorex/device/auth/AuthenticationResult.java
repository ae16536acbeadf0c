/*
 * Pairs an AuthenticationStatus with the server's status message, as returned by
 * AuthenticationController. Each query method delegates to the status, so callers can branch on
 * success, PIN prompts, card association, denial or failure without touching the enum.
 */
package com.brarorex.device.auth;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationResult {

    private final AuthenticationStatus authenticationStatus;

    private final String message;

    public AuthenticationResult(AuthenticationStatus authenticationStatus, String message) {
        this.authenticationStatus = authenticationStatus;
        this.message = message;
    }

    public boolean isSuccessful() {
        return authenticationStatus.isSuccess();
    }

    public boolean hasMessage() {
        // A null, empty or whitespace-only message counts as no message.
        return StringUtils.isNotBlank(message);
    }

    public String getMessage() {
        return message;
    }

    public boolean isPinRequired() {
        return authenticationStatus.isPinRequired();
    }

    public boolean isNewPinRequired() {
        return authenticationStatus.isNewPinRequired();
    }

    public boolean isSelfAssociationRequired() {
        return authenticationStatus.isSelfAssociationRequired();
    }

    public boolean isDenied() {
        return authenticationStatus.isDenied();
    }

    public boolean isFail() {
        return authenticationStatus.isFail();
    }

    public String getAuthenticationStatusName() {
        // Returns the constant name, e.g. DENIED, not the server's key ACCESS_DENIED.
        return authenticationStatus.name();
    }
}
