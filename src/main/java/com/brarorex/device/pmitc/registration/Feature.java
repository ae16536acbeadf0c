/*
 * One named feature with string-valued capability flags, such as UserAuth with guest-login set to
 * "false". The map is kept as passed, without a copy, and an empty map is written as {}.
 */
package com.brarorex.device.pmitc.registration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Contains the name and capabilities for a feature.
 */
class Feature {

  @SerializedName("name")
  private final String name;

  @SerializedName("capabilities")
  private final Map<String, String> capabilities;

  Feature(final String name, final Map<String, String> capabilities) {
    this.name = name;
    this.capabilities = capabilities;
  }
}
