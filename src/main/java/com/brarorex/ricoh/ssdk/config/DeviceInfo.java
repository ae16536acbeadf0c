/*
 * Immutable record of a device's vendor, model, serial number and scanner presence. The Gson
 * annotations fix the JSON field names used when it is written or read.
 */
package com.brarorex.ricoh.ssdk.config;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class DeviceInfo {
    @SerializedName("vendorName")
    private final String vendorName;
    @SerializedName("modelName")
    private final String modelName;
    @SerializedName("serialNumber")
    private final String serialNumber;
    @SerializedName("hasScanner")
    private final boolean hasScanner;

    public DeviceInfo(String vendorName, String modelName, String serialNumber, boolean hasScanner) {
        this.vendorName = vendorName;
        this.modelName = modelName;
        this.serialNumber = serialNumber;
        this.hasScanner = hasScanner;
    }

    /**
     * The no-argument form gives empty strings and no scanner, and Gson can start from it before
     * filling the fields from JSON.
     */
    public DeviceInfo() {
        this("", "", "", false);
    }

    public String getModelName() {
        // Returns an empty string for a null or empty model name, so callers never receive null;
        // getSerialNumber does the same.
        return StringUtils.defaultIfEmpty(modelName, "");
    }

    public String getSerialNumber() {
        return StringUtils.defaultIfEmpty(serialNumber, "");
    }

    public boolean hasScanner() {
        return hasScanner;
    }

    public String getVendorName() {
        // Returned as stored, so it can be null if the JSON held null for this field.
        return vendorName;
    }

    @Override
    @Nonnull
    public String toString() {
        return new ToStringBuilder(this)
            .append("vendorName", vendorName)
            .append("modelName", modelName)
            .append("serialNumber", serialNumber)
            .append("hasScanner", hasScanner)
            .toString();
    }
}
