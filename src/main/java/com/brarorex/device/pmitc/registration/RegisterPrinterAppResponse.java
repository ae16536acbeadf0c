/*
 * Gson reads the register-app reply into this class. register keeps the app token in PmitcAuth for
 * later calls and only logs the app ID.
 */
package com.brarorex.device.pmitc.registration;

import com.google.gson.annotations.SerializedName;

/**
 * The response body for registering the printer app.
 */
class RegisterPrinterAppResponse {

  @SerializedName("appToken")
  private final String appToken;

  @SerializedName("appId")
  private final String appId;

  RegisterPrinterAppResponse(String appToken, String appId) {
    this.appToken = appToken;
    this.appId = appId;
  }

  String getAppToken() {
    return appToken;
  }

  String getAppId() {
    return appId;
  }
}
