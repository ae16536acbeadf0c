/*
 * Holds the API version a device reports, read as a semantic version from the JSON "version"
 * field, and checks it against a required version. A missing field makes Gson's get return null,
 * so fromJson then fails with a NullPointerException.
 */
package com.brarorex.device.network;

import com.google.gson.JsonObject;

class DeviceApiVersion {

	private final SemanticVersion version;

	static DeviceApiVersion fromJson(JsonObject verJson) {
		SemanticVersion version = SemanticVersion.fromString(verJson.get("version").getAsString());
		return new DeviceApiVersion(version);
	}

	private DeviceApiVersion(SemanticVersion version) {
		this.version = version;
	}

	boolean satisfies(SemanticVersion requirement) {
		return version.satisfies(requirement);
	}

	SemanticVersion version() {
		return version;
	}
}
