/*
 * Fetches device information from the SSDK property service, retrying on any exception. It makes
 * up to 60 attempts with a one second pause between them, roughly a minute in total, and returns
 * null if every attempt fails.
 */
package com.brarorex.ricoh.ssdk;

import com.brarorex.device.controller.Controller;

import javax.annotation.Nullable;

import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.property.DeviceProperty;
import jp.co.velralio.ssdk.wrapper.rws.property.GetDeviceInfoResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeviceInfoRetriever {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInfoRetriever.class);
    private static final int RETRIEVE_DEVICE_INFO_ATTEMPTS = 60;
    private static final long RETRIEVE_DEVICE_INFO_WAIT_MS = 1000;

    /**
     * Null comes back after the final failed attempt, so callers must handle it.
     */
    @Nullable
    GetDeviceInfoResponseBody retrieve() {
        DeviceProperty property = new DeviceProperty();
        Request request = new Request();

        boolean shouldRetrieve = true;
        int failCount = 0;
        GetDeviceInfoResponseBody deviceInformation = null;

        while (shouldRetrieve) {
            try {
                // A body of another type throws ClassCastException here, which counts as a failed
                // attempt like any other exception.
                deviceInformation = (GetDeviceInfoResponseBody) property.getDeviceInfo(request).getBody();
                shouldRetrieve = false;
            } catch (Exception e) {
                failCount++;
                // The count is checked before sleeping, so the 60th failure ends the loop without
                // a pause: at most 59 sleeps of 1000 ms.
                if (failCount == RETRIEVE_DEVICE_INFO_ATTEMPTS) {
                    logger.error("Timed out while retrieving device info. Error: {}", e.getMessage());
                    shouldRetrieve = false;
                } else {
                    logger.error("Failed to retrieve device info. Retrying in {} ms. Error : {}", RETRIEVE_DEVICE_INFO_WAIT_MS, e.getMessage());
                    Controller.sleep(RETRIEVE_DEVICE_INFO_WAIT_MS);
                }
            }
        }
        return deviceInformation;
    }
}
