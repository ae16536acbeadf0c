package com.brarorex.device.pmitc.linking;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a QR image as a base64 string plus a refresh interval, as returned by issue-qr-code.
 */
public class QrCode {

    @SerializedName("image")
    private final String image;

    @SerializedName("type")
    private final String type;

    @SerializedName("refreshSeconds")
    private final long refreshSeconds;   // in seconds

    public QrCode(String image, String type, long refreshSeconds) {
        this.image = image;
        this.type = type;
        this.refreshSeconds = refreshSeconds;
    }

    /**
     * Decodes on each call; a null image gives an empty array rather than null, and malformed
     * base64 makes Base64.decode throw IllegalArgumentException.
     */
    public byte[] getImage() {
        if (image != null)
            return Base64.decode(image, Base64.DEFAULT);
        else
            return new byte[0];
    }

    public long getRefreshSeconds() {
        return refreshSeconds;
    }
}
