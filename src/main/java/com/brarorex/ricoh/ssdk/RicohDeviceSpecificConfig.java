/*
 * Extends the shared device configuration with Ricoh settings: an AAA flag, card-reader sleep,
 * high-compression PDF, a list of product IDs and a device-functions timeout. configure runs the
 * parent's configure first. It then reads each setting through getConfig from the current and new
 * config tables, passing a default for each one. configure and toString are synchronized, so
 * toString never sees a half-applied update; the plain getters are not synchronized. Default paper
 * sizes depend on whether the locale uses ISO sizes.
 */
package com.brarorex.ricoh.ssdk;

import com.brarorex.device.init.DeviceSpecificConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * PaperCut Ricoh specific configuration.
 */
public class RicohDeviceSpecificConfig extends DeviceSpecificConfig {
    private static final long MILLIS_PER_SEC = 1000;
    /**
     * 30 * 1000 = 30000 ms, used whenever the timeout is left as DEFAULT or cannot be parsed.
     */
    private static final long DEFAULT_DEVICE_FUNCTIONS_TIMEOUT_MS = 30 * MILLIS_PER_SEC;
    private static final String PRODUCT_ID_SEPARATOR = ",";

    /**
     * Stored in milliseconds even though it is configured in seconds.
     */
    private long deviceFunctionsTimeoutMs = DEFAULT_DEVICE_FUNCTIONS_TIMEOUT_MS;

    /**
     * These field defaults match the defaults passed to getConfig in configure.
     */
    private boolean aaaEnabled = true;
    private boolean cardReaderAllowSleep = false;
    private boolean highCompressionPdfEnabled = false;

    /**
     * Replaced as a whole on every configure call, never changed in place.
     */
    private List<String> sdkjProductIdsWithAppPerms = new ArrayList<String>();

    /**
     * Constructor for the configuration class, requires the configuration path
     * prefix for list entries.
     *
     * @param configPrefix A string prefix for the local configuration options.
     */
    protected RicohDeviceSpecificConfig(String configPrefix) {
        super(configPrefix);
    }

    @Override
    public synchronized void configure(
            Hashtable<String, Object> configs,
            Hashtable<String, Object> newConfigs) {
        super.configure(configs, newConfigs);

        setAaaEnabled(getConfig(ConfigKey.AAA_ENABLED, true, configs, newConfigs));

        setHighCompressionPdfEnabled(getConfig(ConfigKey.HIGH_COMPRESSION_PDF_ENABLED, false, configs, newConfigs));
        setUnlockTimeoutMsFromConfig(configs, newConfigs);
        setSdkjProductIdsWithAppPerms(configs, newConfigs);

        setCardReaderAllowSleep(getConfig(ConfigKey.CARD_READER_ALLOW_SLEEP, false, configs, newConfigs));
    }

    @Override
    public synchronized String toString() {
        // The timeout is printed in seconds, so 30000 ms shows as 30.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append(ConfigKey.AAA_ENABLED, aaaEnabled)
                .append(ConfigKey.CARD_READER_ALLOW_SLEEP, cardReaderAllowSleep)
                .append(ConfigKey.HIGH_COMPRESSION_PDF_ENABLED, highCompressionPdfEnabled)
                .append(ConfigKey.PERMISSION_PRODUCT_IDS, sdkjProductIdsWithAppPerms)
                .append(ConfigKey.USE_DEVICE_FUNCTIONS_TIMEOUT_SECS, deviceFunctionsTimeoutMs / MILLIS_PER_SEC)
                .toString();
    }

    private void setAaaEnabled(boolean enabled) {
        this.aaaEnabled = enabled;
    }

    public boolean isAaaEnabled() {
        return aaaEnabled;
    }

    private void setCardReaderAllowSleep(boolean cardReaderAllowSleep) {
        this.cardReaderAllowSleep = cardReaderAllowSleep;
    }

    public boolean isCardReaderAllowSleep() {
        return cardReaderAllowSleep;
    }

    public boolean isHighCompressionPdfEnabled() {
        return highCompressionPdfEnabled;
    }

    private void setHighCompressionPdfEnabled(boolean highCompressionPdfEnabled) {
        this.highCompressionPdfEnabled = highCompressionPdfEnabled;
    }

    public long getDeviceFunctionsTimeoutMs() {
        return deviceFunctionsTimeoutMs;
    }

    /**
     * A4 for locales using ISO paper sizes, LETTER otherwise.
     *
     * @param localeStr Local locale string
     * @return default small paper size.
     */
    @Override
    protected String getDefaultSmallPaperSize(String localeStr) {
        // For example, an ISO locale gives A4 and any other locale gives LETTER.
        return isLocaleUsingISOPaperSizes(localeStr) ? "A4" : "LETTER";
    }

    @Override
    protected String getDefaultLargePaperSize(String localeStr) {
        // For example, an ISO locale gives A3 and any other locale gives 11X17.
        return isLocaleUsingISOPaperSizes(localeStr) ? "A3" : "11X17";
    }

    private void setUnlockTimeoutMsFromConfig(Hashtable<String, Object> configs, Hashtable<String, Object> newConfigs) {
        String key = ConfigKey.USE_DEVICE_FUNCTIONS_TIMEOUT_SECS;
        // Starts at 30000 ms and is kept there unless a parsable value replaces it.
        long useDeviceFunctionsTimeoutMillis = DEFAULT_DEVICE_FUNCTIONS_TIMEOUT_MS;

        String value = getConfig(key, "DEFAULT", configs, newConfigs);

        // "DEFAULT" is matched in any letter case.
        if (!"DEFAULT".equalsIgnoreCase(value)) {
            try {
                // parseInt yields an int that is widened to long by multiplying with the long
                // constant. For example, "45" gives 45 * 1000 = 45000 ms.
                useDeviceFunctionsTimeoutMillis = Integer.parseInt(value) * MILLIS_PER_SEC;
            } catch (NumberFormatException e) {
                // A parse failure is only logged; the 30000 ms default then applies.
                logger.error("Problem parsing {}: {}", key, value);
            }
        }
        deviceFunctionsTimeoutMs = useDeviceFunctionsTimeoutMillis;
    }

    private void setSdkjProductIdsWithAppPerms(Hashtable<String, Object> configs, Hashtable<String, Object> newConfigs) {
        // "DEFAULT", in any case, yields an empty list.
        String value = getConfig(ConfigKey.PERMISSION_PRODUCT_IDS, "DEFAULT", configs, newConfigs);

        if ("DEFAULT".equalsIgnoreCase(value)) {
            this.sdkjProductIdsWithAppPerms = new ArrayList<String>();
        } else {
            // StringUtils.split treats adjacent commas as one, and stripAll trims each token. For
            // example, " a ,, b" becomes [a, b].
            String[] productIds = StringUtils.stripAll(StringUtils.split(value, PRODUCT_ID_SEPARATOR));
            // Arrays.asList returns a fixed-size list backed by the array.
            this.sdkjProductIdsWithAppPerms = Arrays.asList(productIds);
        }
    }

    public List<String> getSdkjProductIdsWithAppPerms() {
        // Each call returns a read-only view of the current list. Because configure swaps the
        // list, a view obtained earlier keeps showing the old values.
        return Collections.unmodifiableList(sdkjProductIdsWithAppPerms);
    }
}
