/*
 * Response of the register-token request; LinkingService copies all three values into PmitcAuth
 * once the app is linked.
 */
package com.brarorex.device.pmitc.linking;

import com.google.gson.annotations.SerializedName;

class RegisterToken {

    @SerializedName("registerToken")
    private final String token;

    @SerializedName("orgId")
    private final String orgId;

    @SerializedName("orgName")
    private final String orgName;

    RegisterToken(String token, String orgId, String orgName) {
        this.token = token;
        this.orgId = orgId;
        this.orgName = orgName;
    }

    String getToken() {
        return token;
    }

    String getOrgId() {
        return orgId;
    }

    String getOrgName() {
        return orgName;
    }
}
