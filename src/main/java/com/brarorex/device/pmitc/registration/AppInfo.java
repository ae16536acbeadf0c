/*
 * Holds the app's identity fields that RegistrationService.register gathers from the platform and
 * the network state, and nests under "appInfo" in the register-app request. Gson writes each field
 * under its annotated key.
 */
package com.brarorex.device.pmitc.registration;

import com.google.gson.annotations.SerializedName;

/**
 * Holds information for the application registration.
 */
class AppInfo {

  @SerializedName("type")
  private final String type;

  @SerializedName("version")
  private final String version;

  @SerializedName("vendorName")
  private final String vendorName;

  @SerializedName("vendorKey")
  private final String vendorKey;

  @SerializedName("ipAddress")
  private final String ipAddress;

  @SerializedName("make")
  private final String make;

  @SerializedName("model")
  private final String model;

  @SerializedName("serial")
  private final String serial;

  /**
   * register passes the device type as type, the platform version as version and the manufacturer
   * name as make, so these roles follow position, not name.
   */
  AppInfo(final String type, final String version, final String vendorName, final String vendorKey,
          final String ipAddress, final String make, final String model, final String serial) {
    this.type = type;
    this.version = version;
    this.vendorName = vendorName;
    this.vendorKey = vendorKey;
    this.ipAddress = ipAddress;
    this.make = make;
    this.model = model;
    this.serial = serial;
  }
}
