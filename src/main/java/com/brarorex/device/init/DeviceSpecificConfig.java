/*
 * Holds per-device settings read from a flat map of prefixed keys, and turns each raw string into
 * a typed field with a fallback. Both loadCache and loadFromServer go through configure, which
 * reads every key through the getConfig helpers. A blank or missing key is recorded in the
 * defaults map as DEFAULT, and the field falls back to the given constant or keeps its earlier
 * value. Subclasses supply the key prefix and the paper sizes for a language tag. A change of
 * primary or accent colour is pushed to the single registered ColorObserver, and configure and
 * loadFromServer are synchronized, so one reload runs at a time.
 */
package com.brarorex.device.init;

import com.brarorex.device.PlatformFunctions;
import com.brarorex.device.util.Locales;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Subclasses must map a language tag to small and large paper size names; the scanner capability
 * is read once here, so scanner settings are only loaded on devices that report a scanner.
 */
public abstract class DeviceSpecificConfig extends BaseConfig {
    /* Used to denote configs set to default server-side values. */
    public static final String DEFAULT = "DEFAULT";

    public static final String FINGERPRINT_ALGORITHM = "SHA1";

    /* Minimum time allowed between connection retries. */
    private static final int MIN_MILLIS_BETWEEN_CONNECTION_RETRIES = 5 * 1000;

    /* Default maximum time between connection attempts in the case where we back off. */
    private static final int DEFAULT_MAX_MILLIS_BETWEEN_CONNECTION_RETRIES = 5 * 60 * 1000;

    private static final boolean DEFAULT_SCAN_PROMPT_CHECKBOX_CHECKED = false;
    private static final int DEFAULT_SCAN_PROMPT_TIMEOUT_SECONDS = 30;

    public static final String PAPERSIZE_A4 = "A4";
    public static final String PAPERSIZE_A3 = "A3";
    public static final String PAPERSIZE_TABLOID = "11X17";
    public static final String PAPERSIZE_LETTER = "LETTER";

    /**
     * Used when the auto-switch key is DEFAULT; configure caps any configured value at the maximum
     * of 60, so 90 becomes 60 and is stored as 60000 ms.
     */
    private static final int DEFAULT_ACCOUNT_CONFIRMATION_AUTO_SWITCH_SECONDS = 8;

    private static final int MAX_ACCOUNT_CONFIRMATION_AUTO_SWITCH_SECONDS = 60;

    protected static final long MILLIS_PER_SEC = 1000L;

    protected static final int DEFAULT_COPY_RUNOVER_OFFSET = 0;

    /**
     * Holds at most one observer; setting and compare-and-clear work without the object lock, so
     * registering an observer never waits on a running configure.
     */
    private final AtomicReference<ColorObserver> colorObserver = new AtomicReference<>();
    /**
     * Starts at 8000 ms, matching the 8-second default, until configure replaces it.
     */
    private long          accountConfirmationAutoSwitchMillis         = 8000;
    private String        paperSizeSmall                              = PAPERSIZE_A4;
    private String        paperSizeLarge                              = PAPERSIZE_A3;
    private String        limitReferencePaperSize                     = PAPERSIZE_A4;
    private boolean       limitReferenceDuplex                        = false;
    private boolean       showPrintJobCosts                           = true;
    private boolean       useNumericInputForAccountCode               = false;
    private boolean       useNumericInputForId                        = false;
    /**
     * Colours start as DEFAULT, the same value getConfig returns for a blank key, so a first load
     * with no colour keys sees no change and fires no observer callback.
     */
    private String        accentColor                                 = "DEFAULT";
    private String        primaryColor                                = "DEFAULT";
    /**
     * 30000 ms matches the 30-second default; on devices without a scanner configure never
     * overwrites this or scanPromptCheckboxChecked.
     */
    private long          scanPromptTimeoutMillis                     = 30000;
    private boolean       scanPromptCheckboxChecked                   = false;
    /**
     * Null - unset until configured.
     */
    private String        guestAccessLabel                            = null;
    /**
     * Null - unset until configured.
     */
    private String        deviceFunctionsLabel                        = null;
    /**
     * Starts false, but configure sets it to true whenever the key is DEFAULT, so false only lasts
     * until the first configure unless the key says otherwise.
     */
    private boolean       usernameKeyboardOptimizedForEmailAddress;
    private long          maxMillisBetweenConnectionRetries           = DEFAULT_MAX_MILLIS_BETWEEN_CONNECTION_RETRIES;
    protected int         copyRunoverOffset                           = DEFAULT_COPY_RUNOVER_OFFSET;
    private final String      configPrefix;
    private       Locale      locale;
    /**
     * Gates the scan prompt settings in configure.
     */
    protected final boolean hasScanner;

    protected DeviceSpecificConfig(String configPrefix, PlatformFunctions platformFunctions) {
        super("device.config");
        this.configPrefix = configPrefix;
        hasScanner = platformFunctions.hasScanner();
    }

    @Override
    @Nonnull
    public synchronized String toString() {
        return new ToStringBuilder(this)
                .append("accentColor",                       accentColor)
                .append("accountConfirmationAutoSwitchMillis", accountConfirmationAutoSwitchMillis)
                .append("guestAccessLabel",                  guestAccessLabel)
                .append("limitReferenceDuplex",              limitReferenceDuplex)
                .append("limitReferencePaperSize",           limitReferencePaperSize)
                .append("locale",                            locale)
                .append("paperSizeLarge",                    paperSizeLarge)
                .append("paperSizeSmall",                    paperSizeSmall)
                .append("primaryColor",                      primaryColor)
                .append("scanPromptTimeoutMillis",           scanPromptTimeoutMillis)
                .append("showPrintJobCosts",                 showPrintJobCosts)
                .append("useNumericInputForAccountCode",     useNumericInputForAccountCode)
                .append("useNumericInputForId",              useNumericInputForId)
                .append("usernameKeyboardOptimizedForEmailAddress", usernameKeyboardOptimizedForEmailAddress)
                .append("maxMillisBetweenConnectionRetries", maxMillisBetweenConnectionRetries)
                .append("copyRunoverOffset",                 copyRunoverOffset)
                .toString();
    }

    /**
     * The fresh defaults map is discarded, so keys found blank during this load are not reported
     * anywhere.
     */
    public synchronized void loadCache() {
        configure(load(), new Hashtable<>());
    }

    /**
     * DEFAULT yields cachedValue untouched; any other text goes to parseYesNo with cachedValue as
     * its fallback. In configure, cachedValue is a fixed default such as false or true, not the
     * current field value.
     */
    protected boolean getConfig(String name, boolean cachedValue, Map<String,Object> values, Map<String, Object> defaults) {
        final String value = getConfig(name, values, defaults);

        if (isDefault(value)) {
            return cachedValue;
        } else {
            return parseYesNo(value, cachedValue);
        }
    }

    /**
     * Looks up configPrefix + name, so with prefix "dev." the name "locale" reads "dev.locale". A
     * null, empty or whitespace-only value records that full id as DEFAULT in defaults and returns
     * DEFAULT; anything else is returned trimmed, so this never returns null.
     */
    protected String getConfig(String name, Map<String,Object> values, Map<String, Object> defaults) {
        final String id = getConfigPrefix() + name;
        final String value = (String) values.get(id);
        if (StringUtils.isBlank(value)) {
            defaults.put(id, DEFAULT);
            return DEFAULT;
        } else {
            return value.trim();
        }
    }

    /**
     * DEFAULT returns cachedValue; unparseable text such as "12s" is logged and also falls back to
     * cachedValue, so a bad number never throws out of configure.
     */
    protected int getConfig(String name, int cachedValue, Map<String,Object> values, Map<String, Object> defaults) {
        final String value = getConfig(name, values, defaults);

        if (isDefault(value)) {
            return cachedValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                logger.error("Problem parsing {}: {}", name, value);
                return cachedValue;
            }
        }
    }

    /**
     * Applies the values before saving them, so if configure throws nothing is saved; afterwards
     * the caller's defaults map lists every prefixed key that arrived blank.
     */
    public synchronized void loadFromServer(Hashtable<String, Object> configElements, Hashtable<String, Object> defaults) {
        configure(configElements, defaults);
        save(configElements);
    }

    /**
     * Reads settings in a fixed order: the locale must come before the paper sizes, and the paper
     * sizes before the limit-reference size, which falls back to the small size.
     */
    protected synchronized void configure(Hashtable<String,Object> values, Hashtable<String,Object> defaults) {
        final String localeString = getConfig("locale", values, defaults);
        final boolean isDefaultLocale = isDefault(localeString);
        // A DEFAULT locale clears any earlier locale to null, and the admin locale is updated on
        // every call, including with null.
        this.locale = isDefaultLocale ? null : Locales.fromString(localeString);
        ApplicationLocale.getInstance().setAdminLocale(this.locale);

        // Only an upper bound applies: 90 becomes 60 and is stored as 60000 ms, while 5 gives 5000
        // ms.
        final int seconds = Math.min(getConfig("account-confirm.auto-switch.seconds", DEFAULT_ACCOUNT_CONFIRMATION_AUTO_SWITCH_SECONDS, values, defaults), MAX_ACCOUNT_CONFIRMATION_AUTO_SWITCH_SECONDS);
        setAccountConfirmationAutoSwitchMillis(seconds * MILLIS_PER_SEC);

        // Without a locale the paper sizes keep their previous values, A4 and A3 on a fresh
        // instance.
        if (locale != null) {
            final String languageTag = locale.toString();
            setPaperSizeSmall(getDefaultSmallPaperSize(languageTag));
            setPaperSizeLarge(getDefaultLargePaperSize(languageTag));
        }
        String limitPaperSize = getConfig("limit-reference.paper-size", values, defaults);
        // Must follow the paper size step: a DEFAULT limit size copies whatever the small size now
        // is, such as the subclass value for the new locale.
        setLimitReferencePaperSize(isDefault(limitPaperSize) ? getPaperSizeSmall() : limitPaperSize);
        setLimitReferenceDuplex(getConfig("limit-reference.duplex", false, values, defaults));
        setShowPrintJobCosts(getConfig("release-show-cost", true, values, defaults));
        setColors(values, defaults);
        // Skipped entirely on scanner-less devices, so these two keys are neither read nor added
        // to defaults.
        if(hasScanner) {
            // The configured seconds are converted to milliseconds, so 45 becomes 45000.
            setScanPromptTimeoutMillis((long) getConfig("timeout.scan-prompt-send.secs", DEFAULT_SCAN_PROMPT_TIMEOUT_SECONDS, values, defaults) * MILLIS_PER_SEC);
            setScanPromptCheckboxChecked(getConfig("scan.prompt.checkbox.checked", DEFAULT_SCAN_PROMPT_CHECKBOX_CHECKED, values, defaults));
        }
        setUseNumericInputForAccountCode(getConfig("use-numeric-input-for-account-code", false, values, defaults));
        setUseNumericInputForId(getConfig("use-numeric-input-for-id", false, values, defaults));
        final String guestAccessLabel = getConfig("guest-access.label", values, defaults);
        // DEFAULT maps to null so callers can tell an unset label from a configured one.
        this.guestAccessLabel = isDefault(guestAccessLabel) ? null : guestAccessLabel;
        final String deviceFunctionsLabel = getConfig("device-functions.label", values, defaults);
        this.deviceFunctionsLabel = !isDefault(deviceFunctionsLabel) ? deviceFunctionsLabel : null;
        setUsernameKeyboardOptimizedForEmailAddress(getConfig("soft-keyboard.username.optimize-for-email-address", true, values, defaults));
        // This key is read in milliseconds, not seconds; the setter then enforces the 5000 ms
        // floor, so 0 or a negative value becomes 5000.
        setMaxMillisBetweenConnectionRetries(getConfig("network.max-backoff-millis", DEFAULT_MAX_MILLIS_BETWEEN_CONNECTION_RETRIES, values, defaults));
        // No range check: a negative offset is stored as given.
        setCopyRunoverOffset(getConfig("copy.overrun-offset-pages", DEFAULT_COPY_RUNOVER_OFFSET, values, defaults));
    }

    protected abstract String getDefaultLargePaperSize(String languageTag);

    protected abstract String getDefaultSmallPaperSize(String languageTag);

    /**
     * Null returns false rather than throwing.
     */
    public boolean isDefault(String val) {
        return DEFAULT.equalsIgnoreCase(val);
    }

    /**
     * Snapshots the old colours before overwriting, then compares case-insensitively, so a change
     * from "red" to "RED" fires nothing. New values are stored raw and may be DEFAULT; the old
     * values are never null because the fields start as DEFAULT and getConfig never returns null.
     */
    private void setColors(Hashtable<String,Object> values, Hashtable<String, Object> defaults) {
        final String oldPrimary = getPrimaryColor();
        final String oldAccent = getAccentColor();
        setPrimaryColor(getConfig("primary-color", values, defaults));
        setAccentColor(getConfig("accent-color", values, defaults));
        if (! oldPrimary.equalsIgnoreCase(getPrimaryColor())
                || ! oldAccent.equalsIgnoreCase(getAccentColor())) {
            ColorObserver observer = colorObserver.get();
            if (observer == null) {
                logger.debug("No color observer");
            } else {
                // Runs on the configuring thread while it still holds this object's lock.
                observer.colorsChanged();
            }
        }
    }

    public void setColorObserver(ColorObserver observer) {
        logger.debug("Color observer set to {}", observer);
        colorObserver.set(observer);
    }

    /**
     * @param observer  Only clear an observer, if it equals the observer being removed.
     */
    public void clearColorObserver(ColorObserver observer) {
        // compareAndSet compares by reference, so only the very instance that was registered can
        // clear it; a stale caller leaves a newer observer in place.
        if (colorObserver.compareAndSet(observer, null)) {
            logger.debug("Color observer cleared");
        } else {
            logger.debug("Color observer not cleared - unexpected observer {}", observer);
        }
    }

    public static boolean isLocaleUsingISOPaperSizes(String languageTag) {
        return Locales.isUsingIsoPaperSizes(languageTag);
    }

    /**
     * A set, so duplicates collapse: small A4, large A3 and limit A4 give two entries. Iteration
     * order is not defined.
     */
    public Collection<String> getSupportedPaperSizes() {
        Set<String> paperSizes = new HashSet<>();
        paperSizes.add(getPaperSizeLarge());
        paperSizes.add(getPaperSizeSmall());
        paperSizes.add(getLimitReferencePaperSize());
        return paperSizes;
    }

    public synchronized long getAccountConfirmationAutoSwitchMillis() {
        return accountConfirmationAutoSwitchMillis;
    }

    private synchronized void setAccountConfirmationAutoSwitchMillis(long accountConfirmationAutoSwitchMillis) {
        this.accountConfirmationAutoSwitchMillis = accountConfirmationAutoSwitchMillis;
    }

    public String getPaperSizeSmall() {
        return paperSizeSmall;
    }

    private void setPaperSizeSmall(String paperSizeSmall) {
        this.paperSizeSmall = paperSizeSmall;
    }

    private String getPaperSizeLarge() {
        return paperSizeLarge;
    }

    private void setPaperSizeLarge(String paperSizeLarge) {
        this.paperSizeLarge = paperSizeLarge;
    }

    public String getLimitReferencePaperSize() {
        return limitReferencePaperSize;
    }

    private void setLimitReferencePaperSize(String limitReferencePaperSize) {
        this.limitReferencePaperSize = limitReferencePaperSize;
    }

    public boolean isLimitReferenceDuplex() {
        return limitReferenceDuplex;
    }

    private void setLimitReferenceDuplex(boolean limitReferenceDuplex) {
        this.limitReferenceDuplex = limitReferenceDuplex;
    }

    private String getConfigPrefix() {
        return configPrefix;
    }

    private void setShowPrintJobCosts(boolean showPrintJobCosts) {
        this.showPrintJobCosts = showPrintJobCosts;
    }

    /** Whether job costs should be shown. */
    public boolean shouldShowPrintJobCosts() {
        return showPrintJobCosts;
    }

    public String getAccentColor() {
        return accentColor;
    }

    private void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    private void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public synchronized long getScanPromptTimeoutMillis() {
        return scanPromptTimeoutMillis;
    }

    private synchronized void setScanPromptTimeoutMillis(long scanPromptTimeoutMillis) {
        this.scanPromptTimeoutMillis = scanPromptTimeoutMillis;
    }

    public boolean isUseNumericInputForAccountCode() {
        return useNumericInputForAccountCode;
    }

    private void setUseNumericInputForAccountCode(boolean useNumericInputForAccountCode) {
        this.useNumericInputForAccountCode = useNumericInputForAccountCode;
    }

    public boolean isUseNumericInputForId() {
        return useNumericInputForId;
    }

    private void setUseNumericInputForId(boolean useNumericInputForId) {
        this.useNumericInputForId = useNumericInputForId;
    }

    /**
     * Null - unset until configured.
     */
    public String getGuestAccessLabel() {
        return guestAccessLabel;
    }

    /**
     * Null - unset until configured.
     */
    public String getDeviceFunctionsLabel() {
        return deviceFunctionsLabel;
    }

    public boolean isUsernameKeyboardOptimizedForEmailAddress() {
        return usernameKeyboardOptimizedForEmailAddress;
    }

    private void setUsernameKeyboardOptimizedForEmailAddress(boolean usernameKeyboardOptimizedForEmailAddress) {
        this.usernameKeyboardOptimizedForEmailAddress = usernameKeyboardOptimizedForEmailAddress;
    }

    public boolean isScanPromptCheckboxChecked() {
        return scanPromptCheckboxChecked;
    }

    private void setScanPromptCheckboxChecked(boolean scanPromptCheckboxChecked) {
        this.scanPromptCheckboxChecked = scanPromptCheckboxChecked;
    }

    public long getMaxMillisBetweenConnectionRetries() {
        return maxMillisBetweenConnectionRetries;
    }

    /**
     * Set the maximum interval between connection attempts in the case where we back off. If the value is below the min
     * allowed then it will be raised to this minimum allowed value.
     * @param maxMillisBetweenConnectionRetries The maximum time to backoff in case of repeated network-access failure
     */
    private void setMaxMillisBetweenConnectionRetries(long maxMillisBetweenConnectionRetries) {
        this.maxMillisBetweenConnectionRetries = Math.max(maxMillisBetweenConnectionRetries, MIN_MILLIS_BETWEEN_CONNECTION_RETRIES);
    }

    public int getCopyRunoverOffset() {
        return copyRunoverOffset;
    }

    /**
     * Public and unsynchronized, unlike configure; the next configure overwrites this with the
     * configured value or the default 0.
     */
    public void setCopyRunoverOffset(int copyRunoverOffset) {
        this.copyRunoverOffset = copyRunoverOffset;
    }

    public interface ColorObserver {
        void colorsChanged();
    }
}
