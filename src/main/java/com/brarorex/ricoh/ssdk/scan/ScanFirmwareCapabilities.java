/*
 * Reports HDD file retrieval as supported only when SDKVersion.satisfiesSmartSdkVersion(3, 10) is
 * true.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.ricoh.ssdk.SDKVersion;

@SuppressWarnings("checkstyle:DesignForExtension")
class ScanFirmwareCapabilities {

	public boolean isFileRetrievalFromHddSupported() {
		return SDKVersion.satisfiesSmartSdkVersion(3, 10);
	}
}
