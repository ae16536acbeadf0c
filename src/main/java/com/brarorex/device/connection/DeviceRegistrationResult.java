/*
 * Reads a registration response map into a device ID and error fields, and treats a blank ID as
 * failure. The error-code constants name values that callers can compare against getErrorCode.
 */
package com.brarorex.device.connection;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class DeviceRegistrationResult {
    static final String DUPLICATE_NAME_ERROR = "DUPLICATE_NAME";
    static final String INVALID_TYPE_ERROR   = "INVALID_TYPE";
    static final String NOT_LICENSED_ERROR   = "NOT_LICENSED";

    private final String deviceId;
    private final String errorCode;
    private final String errorMessage;

    DeviceRegistrationResult(Map<String, Object> response) {
        deviceId = (String) response.get("deviceId");
        errorCode = (String) response.get("errorCode");
        errorMessage = (String) response.get("errorMessage");
    }

    String getDeviceId() {
        return deviceId;
    }

    String getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    boolean hasRegistrationFailed() {
        // Failure depends only on the ID: a null, empty or whitespace ID counts as failed even
        // when no error code is present.
        return StringUtils.isBlank(deviceId);
    }
}
