/*
 * Register-app request body that pairs the app identity with the feature list from getAppFeatures.
 * Both are stored by reference, without copying.
 */
package com.brarorex.device.pmitc.registration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The register app request.
 */
class RegisterPrinterApp {

  @SerializedName("appInfo")
  private final AppInfo appInfo;

  @SerializedName("features")
  private final List<Feature> features;

  RegisterPrinterApp(final AppInfo appInfo,
                     final List<Feature> features) {
    this.appInfo = appInfo;
    this.features = features;
  }
}
