/*
 * Immutable result of an integrated scan request, built either from a string map with status,
 * statusMessage, scanJobId and writeURL keys or from a JSON reply. For a JSON reply, the success
 * flag is mapped onto the SUCCESS or ERROR status strings.
 */
package com.brarorex.device.scan;

import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

class IntegratedScanResponse {

    private final String status;
    private final String message;
    private final String scanJobId;
    private final String writeURL;

    private IntegratedScanResponse(String status, String message, String scanJobId, String writeURL) {
        this.status = status;
        this.message = message;
        this.scanJobId = scanJobId;
        this.writeURL = writeURL;
    }

    /**
     * A missing key leaves its field null, and the status is not checked here, so isErrorStatus is
     * true only for the exact string ERROR.
     */
    static IntegratedScanResponse fromMap(Map<String, String> data) {
        return new IntegratedScanResponse(data.get("status"), data.get("statusMessage"), data.get("scanJobId"), data.get("writeURL"));
    }

    /**
     * The JSON path has no write URL, so the URL becomes the empty string, and a missing errorMsg
     * gives an empty message. A reply with no success member throws when its flag is read.
     */
    static IntegratedScanResponse fromJson(JsonObject json, String scanJobId) {
        return new IntegratedScanResponse(
                json.get("success").getAsBoolean() ? IntegratedScanStatus.INTEGRATED_SCAN_SUCCESS_STATUS : IntegratedScanStatus.INTEGRATED_SCAN_ERROR_STATUS,
                json.has("errorMsg") ? json.get("errorMsg").getAsString() : "",
                scanJobId, "");
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    String getScanJobId() {
        return scanJobId;
    }

    String getScanUploadURL()
    {
        return writeURL;
    }

    boolean isErrorStatus()
    {
        return IntegratedScanStatus.INTEGRATED_SCAN_ERROR_STATUS.equals(status);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("status", status)
                .append("message", message)
                .append("scanJobId", scanJobId)
                .append("writeURL", writeURL)
                .toString();
    }

}
