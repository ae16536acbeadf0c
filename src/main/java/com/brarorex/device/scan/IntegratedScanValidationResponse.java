/*
 * Immutable outcome of validating one integrated scan field, parsed from a string map. It carries
 * a success flag, either a custom message or a message key with arguments, and the ID of the field
 * concerned. validationFailed inverts the flag for callers.
 */
package com.brarorex.device.scan;

import com.brarorex.device.util.JsonUtils;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IntegratedScanValidationResponse {

    protected static final Logger logger = LoggerFactory.getLogger(IntegratedScanResponse.class);
    private final String fieldID;
    private final String[] messageArgs;
    private final String messageKey;
    private final String customMessage;
    private final boolean success;

    private IntegratedScanValidationResponse(boolean success, String customMessage, String messageKey, String[] messageArgs, String fieldID) {
        this.success = success;
        this.customMessage = customMessage;
        this.messageKey = messageKey;
        this.messageArgs = messageArgs;
        this.fieldID = fieldID;
    }

    static IntegratedScanValidationResponse fromMap(Map<String, String> data) {
        // Any success value other than true (ignoring case), including a missing one, parses as
        // false and so reports a failed validation. messageArgs arrives as a JSON array string and
        // is turned into a String array by JsonUtils.
        return new IntegratedScanValidationResponse(Boolean.parseBoolean(data.get("success")),
                data.get("customMessage"),
                data.get("messageKey"),
                JsonUtils.jsonToArray(data.get("messageArgs")).toArray(new String[0]),
                data.get("fieldID"));
    }

    public String getCustomMessage() {
        return this.customMessage;
    }

    public String getMessageKey() {
        return this.messageKey;
    }

    boolean validationFailed() {
        return !this.success;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this response.
     */
    String[] getMessageArgs() {
        return messageArgs;
    }

    String getFieldID() {
        return fieldID;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("success", success)
                .append("customMessage", customMessage)
                .append("messageKey", messageKey)
                .append("messageArgs", messageArgs)
                .append("fieldID", fieldID)
                .toString();
    }

}
