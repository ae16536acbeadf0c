/*
 * Holds one region entry bound by Gson, with gateway and compatibility endpoints each given as a
 * URL string plus an int port.
 */
package com.brarorex.device.pmitc.datacenterregionalization;

import com.google.gson.annotations.SerializedName;

/**
 * Every field is final and set once, either by this constructor or by Gson when reading the
 * "regions" array of GetAvailableDataCentersResponse.
 */
public class DataCenterRegion {

    @SerializedName("regionName")
    private final String regionName;

    @SerializedName("regionID")
    private final String regionID;

    @SerializedName("printerAppGWURL")
    private final String printerAppGWURL;

    /**
     * The port is kept apart from printerAppGWURL, so callers combine the two themselves.
     */
    @SerializedName("printerAppGWPort")
    private final int printerAppGWPort;

    @SerializedName("compatibilityURL")
    private final String compatibilityURL;

    @SerializedName("compatibilityPort")
    private final int compatibilityPort;

    public DataCenterRegion(
            String regionName,
            String regionID,
            String printerAppGWURL,
            int printerAppGWPort,
            String compatibilityURL,
            int compatibilityPort
    ) {
        this.regionName = regionName;
        this.regionID = regionID;
        this.printerAppGWURL = printerAppGWURL;
        this.printerAppGWPort = printerAppGWPort;
        this.compatibilityURL = compatibilityURL;
        this.compatibilityPort = compatibilityPort;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getRegionID() {
        return regionID;
    }

    public String getPrinterAppGWURL() {
        return printerAppGWURL;
    }

    public int getPrinterAppGWPort() {
        return printerAppGWPort;
    }

    public String getCompatibilityURL() {
        return compatibilityURL;
    }

    public int getCompatibilityPort() {
        return compatibilityPort;
    }
}
