/*
 * Payload for the new-handle request; LinkingService fills the label from DeviceName.get().
 */
package com.brarorex.device.pmitc.linking;

import com.google.gson.annotations.SerializedName;

class LinkHandleRequest {

    @SerializedName("printerLabel")
    private final String printerLabel;

    LinkHandleRequest(String printerLabel) {
        this.printerLabel = printerLabel;
    }
}
