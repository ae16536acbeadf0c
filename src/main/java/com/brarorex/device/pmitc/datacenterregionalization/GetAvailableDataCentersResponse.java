/*
 * Wraps the list of DataCenterRegion entries read from the JSON "regions" key of the data-centers
 * response.
 */
package com.brarorex.device.pmitc.datacenterregionalization;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAvailableDataCentersResponse {

    @SerializedName("regions")
    private final List<DataCenterRegion> regions;

    public GetAvailableDataCentersResponse(List<DataCenterRegion> regions) {
        this.regions = regions;
    }

    /**
     * Returns the stored list itself, so callers share it.
     */
    public List<DataCenterRegion> getRegions() {
        return regions;
    }
}
