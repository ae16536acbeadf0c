/*
 * Holds a single email address that Gson serializes under the emailAddress key as the body of an
 * access request.
 */
package com.brarorex.device.pmitc.userauth;

import com.google.gson.annotations.SerializedName;

public class UserIdentifier {

    @SerializedName("emailAddress")
    private final String emailAddress;

    public UserIdentifier(String emailAddress) {
        this.emailAddress = emailAddress;
    }

}
