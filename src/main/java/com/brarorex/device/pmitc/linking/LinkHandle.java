/*
 * Holds the linking handle id under the JSON key "linkingHandle", both when read from the
 * new-handle response and when posted back as the register-token payload.
 */
package com.brarorex.device.pmitc.linking;

import com.google.gson.annotations.SerializedName;

class LinkHandle {

    @SerializedName("linkingHandle")
    private final String id;

    LinkHandle(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
