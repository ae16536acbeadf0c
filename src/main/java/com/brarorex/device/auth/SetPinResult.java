/*
 * Wraps the server's PIN-reset response. Success means its status equals SUCCESS's key, and the
 * error text comes from statusMessage.
 */
package com.brarorex.device.auth;

import java.util.Map;

public class SetPinResult {
    private final Map<String, String> result;

    SetPinResult(Map<String, String> result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result.get("status").equals(AuthenticationStatus.SUCCESS.getResponseKey());
    }

    public String getError() {
        return result.get("statusMessage");
    }
}
