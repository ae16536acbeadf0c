package com.brarorex.device.pmitc.linking;

import com.google.gson.annotations.SerializedName;

/**
 * Payload asking the server for a QR code image of the given pixel width for one linking handle.
 */
class LinkingQrCodeRequest {

    @SerializedName("linkingHandle")
    private final String linkingHandle;

    @SerializedName("widthPx")
    private final int widthPx;

    @SerializedName("format")
    private final String format;

    /**
     * linkHandle must be non-null, or getId throws NullPointerException; format is always "PNG".
     */
    LinkingQrCodeRequest(LinkHandle linkHandle, int widthPx) {
        this.linkingHandle = linkHandle.getId();
        this.widthPx = widthPx;
        this.format = "PNG";
    }
}
