/*
 * Reads Ricoh-specific settings from the user and default configuration tables into fields, on top
 * of what the base configuration reads, and exposes them through getters. Until configure runs,
 * the fields keep their initial values, for example a 30,000 ms device-functions timeout and an
 * empty product-id list. The scan settings are read only when the inherited hasScanner flag is
 * set, and toString reports them only in that case as well. configure and toString are
 * synchronized on the instance, but the getters are not.
 */
package com.brarorex.ricoh.ssdk.config;

import com.brarorex.device.PlatformFunctions;
import com.brarorex.device.init.DeviceSpecificConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class RicohDeviceSpecificConfig extends DeviceSpecificConfig {

    private static final int MILLIS_PER_SEC = 1000;
    private static final String PRODUCT_ID_SEPARATOR = ",";

    private static final int DEFAULT_DEVICE_FUNCTIONS_TIMEOUT_SECS = 30;
    /**
     * Fallback passed to getConfig for the concurrent-limit key; the field itself stays 0 until
     * configure runs on a device with a scanner.
     */
    private static final int DEFAULT_SCAN_UPLOAD_CONCURRENT_LIMIT = -1;

    /**
     * Stored in milliseconds although the key is in seconds; the default of 30 seconds gives
     * 30,000 ms here.
     */
    private long deviceFunctionsTimeoutMs = DEFAULT_DEVICE_FUNCTIONS_TIMEOUT_SECS * MILLIS_PER_SEC;

    private boolean aaaEnabled = true;
    private boolean cardReaderAllowSleep = false;
    private boolean functionPriorityCompatibilityEnabled = true;

    private List<String> sdkjProductIdsWithAppPerms = new ArrayList<>();

    private boolean scanHighCompressionPdfEnabled = false;
    private String scanHighCompressionPdfColorCompressionLevel;
    private String scanHighCompressionPdfColorCompressionMethod;
    private boolean scanHighCompressionPdfImageQualityPriority;
    private String scanColorCompressionLevel;

    private boolean scanUploadAsyncDisabled;
    private int scanUploadConcurrentLimit;


    public RicohDeviceSpecificConfig(String prefix, PlatformFunctions platformFunctions) {
        super(prefix, platformFunctions);
    }

    @Override
    public synchronized void configure(
            Hashtable<String, Object> userConfig,
            Hashtable<String, Object> defaultConfig) {

        // Lets the base class read its own keys before the Ricoh keys below are read from the same
        // two tables.
        super.configure(userConfig, defaultConfig);

        aaaEnabled = getConfig("aaa.enabled", true, userConfig, defaultConfig);

        // The key holds seconds and the setter converts them, so a configured 45 becomes 45,000
        // ms.
        setUnlockTimeoutMs(
                getConfig("use-device-functions.timeout.seconds", DEFAULT_DEVICE_FUNCTIONS_TIMEOUT_SECS, userConfig, defaultConfig));

        // Parses the comma-separated product ids into the list field, replacing any list from an
        // earlier configure.
        setSdkjProductIdsWithAppPerms(userConfig, defaultConfig);

        cardReaderAllowSleep =
                getConfig("card-reader.allow-sleep", false, userConfig, defaultConfig);

        functionPriorityCompatibilityEnabled =
                getConfig("function-priority-compatibility.enabled", true, userConfig, defaultConfig);

        // Scan keys are read only when a scanner is present; otherwise these fields keep their
        // previous values, which on a fresh instance are false, null or 0.
        if (hasScanner) {

            scanHighCompressionPdfColorCompressionLevel =
                    getConfig("scan.high-compression-pdf.color.compression-level", userConfig, defaultConfig);

            scanHighCompressionPdfColorCompressionMethod =
                    getConfig("scan.high-compression-pdf.color.compression-method", userConfig, defaultConfig);

            scanHighCompressionPdfEnabled =
                    getConfig("scan.high-compression-pdf.enabled", false, userConfig, defaultConfig);

            scanHighCompressionPdfImageQualityPriority =
                    getConfig("scan.high-compression-pdf.image-quality-priority", false, userConfig, defaultConfig);

            scanColorCompressionLevel =
                    getConfig("scan.color.compression-level", userConfig, defaultConfig);

            scanUploadAsyncDisabled =
                    getConfig("scan.upload.async-disabled", true, userConfig, defaultConfig);

            scanUploadConcurrentLimit =
                    getConfig("scan.upload.concurrent-limit", DEFAULT_SCAN_UPLOAD_CONCURRENT_LIMIT, userConfig, defaultConfig);
        }
    }

    @Override
    @Nonnull
    public synchronized String toString() {

        // Ricoh keys are appended after the base class output, and the timeout is converted back
        // to seconds, so 45,000 ms prints as 45.
        ToStringBuilder b = new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("aaa.enabled", aaaEnabled)
                .append("card-reader.allow-sleep", cardReaderAllowSleep)
                .append("function-priority-compatibility.enabled", functionPriorityCompatibilityEnabled)
                .append("permission-product-ids", sdkjProductIdsWithAppPerms)
                .append("use-device-functions.timeout.seconds", deviceFunctionsTimeoutMs/MILLIS_PER_SEC);

        if (hasScanner) {
            b.append("scan.color.compression-level", scanColorCompressionLevel)
                    .append("scan.high-compression-pdf.color.compression-level",
                            scanHighCompressionPdfColorCompressionLevel)
                    .append("scan.high-compression-pdf.color.compression-method",
                            scanHighCompressionPdfColorCompressionMethod)
                    .append("scan.high-compression-pdf.enabled", scanHighCompressionPdfEnabled)
                    .append("scan.high-compression-pdf.image-quality-priority",
                            scanHighCompressionPdfImageQualityPriority)
                    .append("scan.upload.concurrent-limit", scanUploadConcurrentLimit);
        }

        return b.toString();
    }

    public boolean isAaaEnabled() {
        return aaaEnabled;
    }

    public boolean isCardReaderAllowSleep() {
        return cardReaderAllowSleep;
    }

    public boolean isFunctionPriorityCompatibilityEnabled() {
        return functionPriorityCompatibilityEnabled;
    }

    public boolean isScanHighCompressionPdfEnabled() {
        return scanHighCompressionPdfEnabled;
    }

    public long getDeviceFunctionsTimeoutMs() {
        return deviceFunctionsTimeoutMs;
    }

    @Override
    protected String getDefaultSmallPaperSize(String locale) {
        // Locales that use ISO sizes get A4 and every other locale gets LETTER; the large size
        // below follows the same test with A3 and 11X17.
        return isLocaleUsingISOPaperSizes(locale) ? "A4" : "LETTER";
    }

    @Override
    protected String getDefaultLargePaperSize(String locale) {
        return isLocaleUsingISOPaperSizes(locale) ? "A3" : "11X17";
    }

    private void setUnlockTimeoutMs(int maxUnlockTimeoutSecs) {
        // Converts seconds to milliseconds; 30 becomes 30,000.
        deviceFunctionsTimeoutMs = maxUnlockTimeoutSecs * MILLIS_PER_SEC;
    }

    private void setSdkjProductIdsWithAppPerms(Map<String, Object> userConfig,
            Map<String, Object> defaultConfig) {

        // The product ids are configured as a single comma-separated string.
        String productIdsWithAppPermsString = getConfig("permission-product-ids", userConfig, defaultConfig);

        // A blank value, or one that isDefault accepts, leaves an empty list, so callers get an
        // empty list and never null.
        if (StringUtils.isBlank(productIdsWithAppPermsString) || isDefault(productIdsWithAppPermsString)) {
            sdkjProductIdsWithAppPerms = new ArrayList<String>();

        } else {
            // StringUtils.split treats adjacent commas as one and drops empty tokens, and stripAll
            // trims each id, so " 123 , ,456," gives ["123", "", "456"].
            String[] productIdsWithAppPerms = StringUtils.stripAll(StringUtils.split(productIdsWithAppPermsString, PRODUCT_ID_SEPARATOR));
            // Arrays.asList returns a fixed-size list backed by the array.
            sdkjProductIdsWithAppPerms = Arrays.asList(productIdsWithAppPerms);
        }
    }

    public List<String> getSdkjProductIdsWithAppPerms() {
        // Each call wraps the list held at that moment, so a view taken before a later configure
        // keeps showing the old list.
        return Collections.unmodifiableList(sdkjProductIdsWithAppPerms);
    }

    public boolean isScanHighCompressionPdfImageQualityPriority() {
        return scanHighCompressionPdfImageQualityPriority;
    }

    public String getScanHighCompressionPdfColorCompressionLevel() {
        return scanHighCompressionPdfColorCompressionLevel;
    }

    public String getScanHighCompressionPdfColorCompressionMethod() {
        return scanHighCompressionPdfColorCompressionMethod;
    }

    public String getScanColorCompressionLevel() {
        return scanColorCompressionLevel;
    }

    public boolean isScanUploadAsyncDisabled() {
        return scanUploadAsyncDisabled;
    }

    public int getScanUploadConcurrentLimit() {
        return scanUploadConcurrentLimit;
    }
}
