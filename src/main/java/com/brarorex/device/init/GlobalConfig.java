/*
 * Keeps process-wide settings from the server: a balance formatter plus the server name, version
 * and locale. getInstance lazily creates one shared instance, and loadCache and loadFromServer
 * both run configure, which reads each key with a fallback and rebuilds the DecimalFormat used by
 * formatBalance. Name, version and locale are only replaced by non-blank values and otherwise keep
 * their last value.
 */
package com.brarorex.device.init;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class GlobalConfig extends BaseConfig {

    /**
     * The DecimalFormat currency sign; in a pattern it is replaced by the currency symbol set on
     * the format symbols.
     */
    private static final String INTERNATIONAL_CURRENCY_SYMBOL = "\u00a4";
    private static GlobalConfig instance;
    private String serverVersion;
    private String serverDisplayName;
    /**
     * A default format until configure builds one from the server settings.
     */
    private DecimalFormat balanceFormat = new DecimalFormat();
    private String serverLocale;

    private GlobalConfig() {
        super("global.config");
    }

    public static synchronized GlobalConfig getInstance() {
        if (instance == null) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    @Override
    public synchronized String toString() {
        return new ToStringBuilder(this)
                .append("balance-format",       balanceFormat)
                .append("server-display-name",  serverDisplayName)
                .append("server-locale",        serverLocale)
                .append("server-version",       serverVersion)
                .toString();
    }

    /**
     * Synchronized because DecimalFormat is not thread-safe and configure may replace it; if
     * formatting throws, the plain double text is returned instead, such as "12.5".
     */
    public synchronized String formatBalance(double value) {
        try {
            return balanceFormat.format(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    public synchronized void loadCache() {
        configure(load());
    }

    public synchronized void loadFromServer(Hashtable<String,Object> configElements) {
        configure(configElements);
        save(configElements);
    }

    private void configure(Hashtable<String, Object> configElements) {
        logger.debug("Applying global configuration");

        final String currencySymbol = StringUtils.trimToEmpty((String) configElements.get("currency-symbol"));
        // Identity check: a missing key gives true, and only a stored Boolean.FALSE puts the
        // symbol after the number.
        boolean currencySymbolPositionStart = configElements.get("currency-symbol-position-start") != Boolean.FALSE;

        final String decimalSymbols = StringUtils.trimToEmpty((String) configElements.get("decimal-symbol"));
        final char decimalSymbol;
        // Only a leading '.' or ',' is accepted, so ",." gives ',' while an empty string or any
        // other first character gives '.'.
        if (decimalSymbols.startsWith(".") || decimalSymbols.startsWith(",")) {
            decimalSymbol = decimalSymbols.charAt(0);
        } else {
            decimalSymbol = '.';
        }

        // A missing value means two decimal places.
        final Integer balanceDecimalPlacesInteger = (Integer) configElements.get("balance-decimals");
        final int balanceDecimalPlaces = balanceDecimalPlacesInteger != null ? balanceDecimalPlacesInteger : 2;
        setCreditFormattingSettings(currencySymbol, currencySymbolPositionStart, decimalSymbol, balanceDecimalPlaces);

        final String appServerName = StringUtils.trimToEmpty((String) configElements.get("app-server-name"));
        if (StringUtils.isNotBlank(appServerName)) {
            setServerDisplayName(appServerName);
        }

        final String appServerVersion = StringUtils.trimToEmpty((String) configElements.get("app-server-version"));
        if (StringUtils.isNotBlank(appServerVersion)) {
            setServerVersion(appServerVersion);
        }

        final String serverLocale = (String) configElements.get("server-locale");
        if (StringUtils.isNotBlank(serverLocale)) {
            setServerLocale(serverLocale);
        }
    }

    private synchronized void setCreditFormattingSettings(String currencySymbol, boolean currencySymbolPositionStart, char decimalSymbol, int balanceDecimalPlaces) {
        try {
            // On failure the previous balanceFormat stays in use.
            balanceFormat = buildDecimalFormat(currencySymbol, currencySymbolPositionStart, decimalSymbol, balanceDecimalPlaces);
        } catch (Exception e) {
            logger.error("Error setting up number formatting. " + e.getMessage(), e);
        }
    }

    private synchronized void setServerDisplayName(String serverDisplayName) {
        this.serverDisplayName = serverDisplayName;
    }

    private synchronized void setServerLocale(String serverLocale) {
        this.serverLocale = serverLocale;
    }

    private synchronized void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    private static DecimalFormat buildDecimalFormat(String currencySymbol, boolean currencySymbolPositionStart, char decimalSymbol, int balanceDecimalPlaces) {
        String intlCurrency = "";
        // Two places give ".00", so the number pattern becomes "#,##0.00"; zero or negative places
        // drop the fraction entirely.
        String decimals = balanceDecimalPlaces <= 0 ? "" : "." + StringUtils.rightPad("", balanceDecimalPlaces, '0');

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        // Without a symbol the pattern has no currency sign at all.
        if (StringUtils.isNotBlank(currencySymbol)) {
            symbols.setCurrencySymbol(currencySymbol);
            symbols.setMonetaryDecimalSeparator(decimalSymbol);
            intlCurrency = INTERNATIONAL_CURRENCY_SYMBOL;
        }

        String offset = "#,##0" + decimals;
        // With "$", start position and '.', 1234.5 formats as "$1,234.50"; with ',' and end
        // position it becomes "1.234,50$".
        String pattern = currencySymbolPositionStart ? intlCurrency + offset : offset + intlCurrency;
        symbols.setCurrencySymbol(currencySymbol);
        // The grouping separator is always the opposite of the decimal one, so the two never
        // clash.
        symbols.setGroupingSeparator(decimalSymbol == ',' ? '.' : ',');
        symbols.setDecimalSeparator(decimalSymbol);
        symbols.setMonetaryDecimalSeparator(decimalSymbol);
        return new DecimalFormat(pattern, symbols);
    }
}
