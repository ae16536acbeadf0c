/*
 * Looks up the device SDK version through the device property web API and caches it in a static
 * AtomicReference for the whole process. initSdkVersion fills the cache eagerly. getSdkVersion
 * fills it lazily whenever it is still blank. satisfiesSmartSdkVersion compares the cached major
 * and minor numbers against a required minimum. A lookup blocks its caller while it retries,
 * waiting through Controller.sleep between attempts.
 */
package com.brarorex.ricoh.ssdk;

import com.brarorex.device.controller.Controller;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.property.DeviceProperty;
import jp.co.velralio.ssdk.wrapper.rws.property.GetSmartSdkInfoResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKVersion {
    /**
     * With 60 attempts and a 1000 ms wait after each of the first 59 failures, a device that never
     * answers is given up on after about 59 seconds of waiting, plus the time the calls themselves
     * take.
     */
    private static final int RETRY_ATTEMPTS = 60;
    private static final long WAIT_MS_BETWEEN_RETRIES = 1000L;
    
    private static final Logger logger = LoggerFactory.getLogger(SDKVersion.class);
    /**
     * Blank means not yet known: getSdkVersion refetches whenever this holds null or an empty
     * string, so a lookup that gave up and stored "" is tried again on the next call.
     */
    private static final AtomicReference<String> smartSdkVersion = new AtomicReference<String>();
    
    private SDKVersion() {
    }
    
    public static void initSdkVersion() {
        logger.debug("Initializing SmartSDK version");
        smartSdkVersion.set(retrieveSdkVersionFromWebApi());
        logger.debug("SmartSDK version: '{}'", smartSdkVersion.get());
    }
    
    private static String retrieveSdkVersionFromWebApi() {
        int failCount = 0;
        while (true) {
            try {
                DeviceProperty devProp = new DeviceProperty();
                GetSmartSdkInfoResponseBody body =
                        (GetSmartSdkInfoResponseBody) devProp.getSmartSdkInfo(new Request()).getBody();
                String sdKVersion = body.getVersion();
                logger.debug("Retrieved sdKVersion: {}", sdKVersion);
                // A null or blank version comes back as "", which getSdkVersion treats as unknown.
                return StringUtils.defaultIfBlank(sdKVersion, "");
            }
            catch (final Exception e) {
                // This only occurs on older device models using SDK < 2.12
                if (e instanceof InvalidResponseException && ((InvalidResponseException)e).getStatusCode() == 404) {
                    return "< 2.12";
                }
                ++failCount;
                // The counter is checked before sleeping, so the 60th failure returns "" with no
                // further wait.
                if (failCount == RETRY_ATTEMPTS) {
                    logger.error("Exceeded max retries trying to call WebAPI. Error: {}", e.getMessage());
                    return "";
                }
                logger.debug("Failed to call WebAPI. Retrying in {} ms. Error : {}", WAIT_MS_BETWEEN_RETRIES, e.getMessage());
                Controller.sleep(WAIT_MS_BETWEEN_RETRIES);
            }
        }
    }
    
    public static String getSdkVersion() {
        // The check and the set are separate steps, so two threads that both find the value blank
        // may each run the lookup; the later result wins.
        if (StringUtils.isBlank(smartSdkVersion.get())) {
            smartSdkVersion.set(retrieveSdkVersionFromWebApi());
        }
        return smartSdkVersion.get();
    }
    
    public static boolean satisfiesSmartSdkVersion(final int major, final int minor) {
        final String sdkVersion = getSdkVersion();
        try {
            final String[] versions = sdkVersion.split("\\.");
            logger.debug("Checking if SmartSDK version {} satisfies {}.{}", sdkVersion, major, minor);
            // A version with no dot, such as "" or "3", splits into one element and fails every
            // check.
            if (versions.length < 2) {
                return false;
            }
            final int majorFromVersion = Integer.parseInt(versions[0]);
            final int minorFromVersion = Integer.parseInt(versions[1]);
            // For example, version "2.14" checked against 2.12 gives 2 == 2 and 14 >= 12, so true;
            // checked against 3.0 it gives 2 < 3, so false.
            return majorFromVersion > major || (majorFromVersion == major && minorFromVersion >= minor);
        }
        catch (final NumberFormatException e) {
            logger.error("Unable to parse SmartSDK version number: {}", sdkVersion, e);
            return false;
        }
    }
}
