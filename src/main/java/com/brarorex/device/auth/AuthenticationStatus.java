/*
 * Maps the status strings the server sends to constants. Each constant holds its server string,
 * and each is* predicate tests for exactly one constant.
 */
package com.brarorex.device.auth;

import org.apache.commons.lang3.StringUtils;

public enum AuthenticationStatus {
    SUCCESS("SUCCESS"),
    DENIED("ACCESS_DENIED"),
    FAIL("FAILED"),
    PIN_REQUIRED("PIN_REQUIRED"),
    NEW_PIN_REQUIRED("NEW_PIN_REQUIRED"),
    CARD_ASSOCIATION_REQUIRED("UNKNOWN_CARD_REQUEST_ASSOCIATION"),
    /**
     * UNKNOWN has no key and serves as the fallback for any string that matches nothing.
     */
    UNKNOWN(null);

    private final String responseKey;

    AuthenticationStatus(String responseKey) {
        this.responseKey = responseKey;
    }

    public String getResponseKey() {
        return responseKey;
    }

    public static AuthenticationStatus getByResponseKey(String responseKey) {
        for (AuthenticationStatus status : AuthenticationStatus.values()) {
            // StringUtils.equals is null-safe and case-sensitive. A null key matches UNKNOWN's
            // null, "FAILED" gives FAIL, and "failed" matches nothing and falls through to
            // UNKNOWN.
            if (StringUtils.equals(status.getResponseKey(), responseKey)) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public boolean isSuccess() {
        return this == SUCCESS;
    }

    public boolean isPinRequired() {
        return this == PIN_REQUIRED;
    }

    public boolean isNewPinRequired() {
        return this == NEW_PIN_REQUIRED;
    }

    public boolean isSelfAssociationRequired() {
        return this == CARD_ASSOCIATION_REQUIRED;
    }

    public boolean isDenied() {
        return this == DENIED;
    }

    public boolean isFail() {
        return this == FAIL;
    }
}
