package com.brarorex.device.pmitc.linking;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs the current handle id with the code the user entered; posted as-is to the
 * claim-linking-code endpoint.
 */
class LinkingCodeClaim {

    @SerializedName("linkingHandle")
    private final String linkingHandle;

    @SerializedName("linkingCode")
    private final String linkingCode;

    LinkingCodeClaim(String linkingHandle, String linkingCode) {
        this.linkingHandle = linkingHandle;
        this.linkingCode = linkingCode;
    }
}
