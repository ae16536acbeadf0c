/*
 * Holds one process-wide set of terminal settings: which device functions and login modes are on,
 * print-job defaults, timeouts and language choices. A settings table is fed through configure,
 * either the one returned by load (loadCache) or one passed in (loadFromServer, which then hands
 * the same table to save). configure converts raw string values into typed fields and fills gaps
 * with fixed fallbacks. Every public accessor and each setter is synchronized on the single
 * instance, so a reader never sees a field mid-update by another synchronized call.
 */
package com.brarorex.device.init;

import com.brarorex.device.util.Locales;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class SystemConfig extends BaseConfig {

	/**
	 * String tokens accepted in the comma-separated auth-mode setting; configureAuthentication
	 * matches them exactly and case-sensitively, and the private constructor keeps the holder from
	 * being instantiated.
	 */
	public static class AuthMode {
		public static final String AUTO = "AUTO_LOGIN";
		public static final String CARD = "CARD";
		public static final String ID = "ID";
		public static final String USERNAME = "USERNAME_PASSWORD";

		private AuthMode() {
		}
	}

	/**
	 * Used both as the initial field value and whenever the timeout setting is blank or not a
	 * whole number.
	 */
	private static final long DEFAULT_INACTIVITY_TIMEOUT_MS = 60000L;
	private static SystemConfig instance;

	/**
	 * Lower clamp for a parsed timeout, so any setting of 10 seconds or less, including zero and
	 * negatives, ends up as exactly 10000 ms.
	 */
	private static final long MIN_INACTIVITY_TIMEOUT_MS = 10000L;
	/**
	 * Raw set of AuthMode strings rebuilt on every configure call; it stays null until the first
	 * configure, which is why each mode check tests for null first.
	 */
	private Set authModes;
	/**
	 * Only written when AUTO_LOGIN is among the allowed modes, so a later configuration without
	 * that mode keeps the previous name.
	 */
	private String autoLoginUsername;
	private boolean cardPinRequired = false;
	private String compatibilityOverrideURL = "";
	private String configLastUpdated = "";
	private boolean disabledByAdmin = false;
	private boolean duplexPrintJobSettingEnabled = true;
	private boolean functionCopier;
	private boolean functionFax;
	private boolean functionRelease;
	private boolean functionScanner;
	private boolean grayscalePrintJobSettingEnabled = true;
	private boolean idPinRequired = false;
	private long inactivityTimeoutMillis = DEFAULT_INACTIVITY_TIMEOUT_MS;
	private boolean integratedScanningEnabled = false;
	private boolean languageSelectionEnabled = false;
	/**
	 * Replaced wholesale on each configure call, never modified in place by this class.
	 */
	private List<Locale> languageSelectionLocales = new ArrayList<Locale>();
	private boolean maskID = false;
	private boolean printAsDuplexByDefault = false;
	private boolean printAsGrayscaleByDefault = false;
	private boolean releaseAllAllowed = true;
	private boolean releaseAny = false;
	private boolean remoteLoggingEnabled = false;
	private boolean showAccountConfirmation = true;
	private boolean showHeldPrintJobAccount = true;
	private boolean showHeldPrintJobAccountBalance = true;

	private boolean swipeLogoutEnabled = false;

	/**
	 * Lazily creates the single instance; synchronizing on the class makes concurrent first calls
	 * share one object.
	 */
	public static synchronized SystemConfig getInstance() {
		if (instance == null) {
			instance = new SystemConfig();
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain a SystemConfig.
	 */
	private SystemConfig() {
		super("system.config");
	}

	@Override
	public synchronized String toString() {
		// Lists the settings for logging; the inactivity timeout appears in milliseconds, after
		// clamping.
		return new ToStringBuilder(this)
		// v--- SORT ALPHABETICALLY BY NAME! ---v
				.append("auth-modes", authModes)
				.append("auto-login-name", autoLoginUsername)
				.append("card-pin-required", cardPinRequired)
				.append("config-last-updated", configLastUpdated)
				.append("disabled-by-admin", disabledByAdmin)
				.append("duplex-print-job-setting-enabled", duplexPrintJobSettingEnabled)
				.append("function-copier", functionCopier)
				.append("function-fax", functionFax)
				.append("function-release", functionRelease)
				.append("function-scanner", functionScanner)
				.append("grayscale-print-job-setting-enabled", grayscalePrintJobSettingEnabled)
				.append("id-pin-required", idPinRequired)
				.append("inactivity-timeout", inactivityTimeoutMillis)
				.append("integrated-scanning-enabled", integratedScanningEnabled)
				.append("language-selection-enabled", languageSelectionEnabled)
				.append("language-selection-locales", languageSelectionLocales)
				.append("mask-id", maskID)
				.append("print-as-duplex-by-default", printAsDuplexByDefault)
				.append("print-as-grayscale-by-default", printAsGrayscaleByDefault)
				.append("release-all-allowed", releaseAllAllowed)
				.append("release-any", releaseAny)
				.append("show-account-confirmation", showAccountConfirmation)
				.append("show-held-print-job-account", showHeldPrintJobAccount)
				.append("show-held-print-job-account-balance", showHeldPrintJobAccountBalance)
				.append("swipe-logout-enabled", swipeLogoutEnabled).toString();
	}

	public synchronized boolean isMaskID() {
		return maskID;
	}

	private synchronized void setMaskID(boolean maskID) {
		this.maskID = maskID;
	}

	private synchronized void setAuthModes(Set authModes) {
		this.authModes = authModes;
	}

	/**
	 * Guest access means auto login plus at least one other mode, e.g. {AUTO_LOGIN, CARD} gives
	 * true, while {AUTO_LOGIN} alone gives false.
	 */
	public synchronized boolean isGuestAccessEnabled() {

		return (isAutoAuthModeEnabled() && this.authModes.size() > 1);
	}

	/**
	 * Not synchronized itself, but its only callers here are synchronized methods, so the lock is
	 * already held when it reads authModes.
	 */
	private boolean isAutoAuthModeEnabled() {
		return (this.authModes != null && this.authModes.contains(AuthMode.AUTO));
	}

	private synchronized void setAutoLoginUsername(String autoLoginUsername) {
		this.autoLoginUsername = autoLoginUsername;
	}

	private synchronized void setCardPinRequired(boolean cardPinRequired) {
		this.cardPinRequired = cardPinRequired;
	}

	public synchronized String getConfigLastUpdated() {
		return configLastUpdated;
	}

	public synchronized void setConfigLastUpdated(String configLastUpdated) {
		this.configLastUpdated = configLastUpdated;
	}

	public synchronized boolean isDisabledByAdmin() {
		return disabledByAdmin;
	}

	private synchronized void setDisabledByAdmin(boolean disabledByAdmin) {
		this.disabledByAdmin = disabledByAdmin;
	}

	public synchronized boolean isFunctionCopier() {
		return functionCopier;
	}

	private synchronized void setFunctionCopier(boolean functionCopier) {
		this.functionCopier = functionCopier;
	}

	public synchronized boolean isFunctionFax() {
		return functionFax;
	}

	private synchronized void setFunctionFax(boolean functionFax) {
		this.functionFax = functionFax;
	}

	public synchronized boolean isFunctionRelease() {
		return functionRelease;
	}

	private synchronized void setFunctionRelease(boolean functionRelease) {
		this.functionRelease = functionRelease;
	}

	public synchronized boolean isFunctionScanner() {
		return functionScanner;
	}

	private synchronized void setFunctionScanner(boolean functionScanner) {
		this.functionScanner = functionScanner;
	}

	public synchronized boolean isIDPinRequired() {
		return idPinRequired;
	}

	private synchronized void setIDPinRequired(boolean idPinRequired) {
		this.idPinRequired = idPinRequired;
	}

	private synchronized void setInactivityTimeoutMillis(long inactivityTimeoutMillis) {
		this.inactivityTimeoutMillis = inactivityTimeoutMillis;
	}

	public synchronized boolean isReleaseAllAllowed() {
		return releaseAllAllowed;
	}

	private synchronized void setReleaseAllAllowed(boolean releaseAllAllowed) {
		this.releaseAllAllowed = releaseAllAllowed;
	}

	private synchronized void setReleaseAny(boolean releaseAny) {
		this.releaseAny = releaseAny;
	}

	public synchronized boolean isShowAccountConfirmation() {
		return showAccountConfirmation;
	}

	private synchronized void setShowAccountConfirmation(boolean showAccountConfirmation) {
		this.showAccountConfirmation = showAccountConfirmation;
	}

	public synchronized boolean isSwipeLogoutEnabled() {
		return swipeLogoutEnabled;
	}

	private synchronized void setSwipeLogoutEnabled(boolean swipeLogoutEnabled) {
		this.swipeLogoutEnabled = swipeLogoutEnabled;
	}

	public synchronized boolean isSwipeCardAuthEnabled() {
		return (this.authModes != null && this.authModes.contains(AuthMode.CARD));
	}

	public synchronized boolean isUserIdAuthEnabled() {
		return (this.authModes != null && this.authModes.contains(AuthMode.ID));
	}

	public synchronized boolean isUserNameAuthEnabled() {
		return (this.authModes != null && this.authModes.contains(AuthMode.USERNAME));
	}

	public synchronized boolean isAnonymousAuthEnabled() {
		// The mirror of isGuestAccessEnabled: true only when AUTO_LOGIN is the sole allowed mode,
		// e.g. {AUTO_LOGIN} gives true, while {AUTO_LOGIN, ID} gives false.
		return (isAutoAuthModeEnabled() && this.authModes.size() == 1);
	}

	private synchronized void setIntegratedScanningEnabled(boolean integratedScanningEnabled) {
		this.integratedScanningEnabled = integratedScanningEnabled;
	}

	public synchronized boolean isIntegratedScanningEnabled() {
		return integratedScanningEnabled;
	}

	public synchronized boolean isRemoteLoggingEnabled() {
		return remoteLoggingEnabled;
	}

	private synchronized void setRemoteLoggingEnabled(boolean remoteLoggingEnabled) {
		this.remoteLoggingEnabled = remoteLoggingEnabled;
	}

	public synchronized boolean isShowHeldPrintJobAccount() {
		return showHeldPrintJobAccount;
	}

	private synchronized void setShowHeldPrintJobAccount(boolean showHeldPrintJobAccount) {
		this.showHeldPrintJobAccount = showHeldPrintJobAccount;
	}

	public synchronized boolean isShowHeldPrintJobAccountBalance() {
		return showHeldPrintJobAccountBalance;
	}

	private synchronized void setShowHeldPrintJobAccountBalance(boolean showHeldPrintJobAccountBalance) {
		this.showHeldPrintJobAccountBalance = showHeldPrintJobAccountBalance;
	}

	public synchronized boolean isDuplexPrintJobSettingEnabled() {
		return duplexPrintJobSettingEnabled;
	}

	private synchronized void setDuplexPrintJobSettingEnabled(boolean duplexPrintJobSettingEnabled) {
		this.duplexPrintJobSettingEnabled = duplexPrintJobSettingEnabled;
	}

	public synchronized boolean isGrayscalePrintJobSettingEnabled() {
		return grayscalePrintJobSettingEnabled;
	}

	private synchronized void setGrayscalePrintJobSettingEnabled(boolean grayscalePrintJobSettingEnabled) {
		this.grayscalePrintJobSettingEnabled = grayscalePrintJobSettingEnabled;
	}

	public synchronized boolean isLanguageSelectionEnabled() {
		return languageSelectionEnabled;
	}

	private synchronized void setLanguageSelectionEnabled(boolean languageSelectionEnabled) {
		this.languageSelectionEnabled = languageSelectionEnabled;
	}

	private synchronized void setPrintAsDuplexByDefault(boolean printAsDuplexByDefault) {
		this.printAsDuplexByDefault = printAsDuplexByDefault;
	}

	public synchronized boolean isPrintAsDuplexByDefault() {
		return printAsDuplexByDefault;
	}

	private synchronized void setPrintAsGrayscaleByDefault(boolean printAsGrayscaleByDefault) {
		this.printAsGrayscaleByDefault = printAsGrayscaleByDefault;
	}

	public synchronized boolean isPrintAsGrayscaleByDefault() {
		return printAsGrayscaleByDefault;
	}

	/**
	 * Returns the stored list itself, so callers share the instance that the next configure call
	 * replaces.
	 */
	public synchronized List<Locale> getLanguageSelectionLocales() {
		return languageSelectionLocales;
	}

	private synchronized void setLanguageSelectionLocales(List<Locale> languageSelectionLocales) {
		this.languageSelectionLocales = languageSelectionLocales;
	}

	/**
	 * Can be null after configure if the override key is absent, because the raw table value is
	 * stored without trimming.
	 */
	public synchronized String getCompatibilityOverrideURL() {
		return compatibilityOverrideURL;
	}

	private synchronized void setCompatibilityOverrideURL(String compatibilityOverrideURL) {
		this.compatibilityOverrideURL = compatibilityOverrideURL;
	}

	/**
	 * Applies whatever table load returns; if configure throws, for example on a value that is not
	 * a String, the settings are left partly updated.
	 */
	public synchronized void loadCache() {
		configure(load());
	}

	/**
	 * Configures first and saves afterwards, so a table that makes configure throw is not passed
	 * to save.
	 */
	public synchronized void loadFromServer(Hashtable<String, Object> config) {
		configure(config);
		save(config);
	}

	private synchronized void configure(Hashtable<String, Object> config) {

		// Determine the enabled functions of this terminal
		String deviceFunc = (String) config.get("system.device-function");
		// Matching is by substring, so "COPIER,FAX" turns on copier and fax. A blank value leaves
		// all four function flags as they were from any earlier configuration.
		if (StringUtils.isNotBlank(deviceFunc)) {
			setFunctionCopier(deviceFunc.contains("COPIER"));
			setFunctionScanner(deviceFunc.contains("SCANNER"));
			setFunctionFax(deviceFunc.contains("FAX"));
			setFunctionRelease(deviceFunc.contains("RELEASE_STATION"));
		}
		// Guarantees at least one function: if the flags are all false, whether from a blank value
		// or from unrecognised names, the terminal falls back to copier only.
		if (!isFunctionCopier() && !isFunctionScanner() && !isFunctionFax() && !isFunctionRelease()) {
			logger.warn("No functions defined, assuming copier. {}", deviceFunc);
			setFunctionCopier(true);
			setFunctionScanner(false);
			setFunctionFax(false);
			setFunctionRelease(false);
		}

		// Parse the allowed authentication methods
		configureAuthentication((String) config.get("system.allowed-auth-modes"),
				(String) config.get("system.auto-login-user-name"));

		// Parse other config
		setMaskID(parseYesNo((String) config.get("system.auth-mask-id-number"), false));
		setDisabledByAdmin(parseYesNo((String) config.get("system.disabled-by-admin"), false));
		// trimToEmpty turns a missing key into "" rather than null, matching the field's initial
		// value.
		setConfigLastUpdated(StringUtils.trimToEmpty((String) config.get("system.config-last-updated")));
		setIDPinRequired(parseYesNo((String) config.get("system.auth-id-login-requires-pin"), false));
		setCardPinRequired(parseYesNo((String) config.get("system.auth-card-login-requires-pin"), false));
		setReleaseAny(parseYesNo((String) config.get("system.is-release-any"), false));
		setShowAccountConfirmation(parseYesNo((String) config.get("system.account-confirmation"), true));
		setReleaseAllAllowed(parseYesNo((String) config.get("system.allow-release-all"), true));
		setIntegratedScanningEnabled(parseYesNo((String) config.get("system.integrated-scanning.enabled"), false));
		setSwipeLogoutEnabled(parseYesNo((String) config.get("system.swipe-logout-enabled"), true));
		// Worked values: "90" gives 90000 ms, "5" gives 5000, which is raised to 10000, and "abc"
		// or a blank value keeps 60000.
		long inactivityTimeoutMillis = DEFAULT_INACTIVITY_TIMEOUT_MS;
		String inactivityTimeoutSecs = (String) config.get("system.inactivity-timeout-secs");
		if (StringUtils.isNotBlank(inactivityTimeoutSecs)) {
			try {
				long tmp = Long.parseLong(inactivityTimeoutSecs);
				// The seconds are converted to milliseconds before clamping, so the minimum is
				// compared in the same unit as the stored value.
				inactivityTimeoutMillis = Math.max(tmp * 1000, MIN_INACTIVITY_TIMEOUT_MS);
			} catch (NumberFormatException e1) {
				logger.warn("Problem parsing inactivity timeout secs: {}", inactivityTimeoutSecs);
			}
		}
		setInactivityTimeoutMillis(inactivityTimeoutMillis);
		setRemoteLoggingEnabled(parseYesNo((String) config.get("system.remote-logging.enabled"), false));
		setShowHeldPrintJobAccount(parseYesNo((String) config.get("system.show-print-job-account"), true));
		setShowHeldPrintJobAccountBalance(parseYesNo((String) config.get("system.show-print-job-account-balance"), true));
		setDuplexPrintJobSettingEnabled(parseYesNo((String) config.get("system.change-print-job-settings.duplex.enabled"), true));
		setGrayscalePrintJobSettingEnabled(parseYesNo((String) config.get("system.change-print-job-settings.grayscale.enabled"), true));
		setLanguageSelectionEnabled(parseYesNo((String) config.get("system.language-selection.enabled"), false));
		setPrintAsDuplexByDefault(parseYesNo((String) config.get("system.print-as-duplex-by-default"), false));
		setPrintAsGrayscaleByDefault(parseYesNo((String) config.get("system.print-as-grayscale-by-default"), false));
		setCompatibilityOverrideURL((String) config.get("system.pmitc.compatibility.url-override"));

		// Populate config for language select
		if (isLanguageSelectionEnabled()) {
			// Locales are only parsed when selection is enabled; otherwise an empty list is stored
			// so that no list from an earlier configuration survives.
			configureLanguageSelectionLocales((String) config.get("system.language-selection.locales"));
		} else {
			setLanguageSelectionLocales(new ArrayList<Locale>());
		}
	}

	/**
	 * Builds a fresh set of allowed modes from a CSV such as "CARD, AUTO_LOGIN, bogus", which
	 * yields {CARD, AUTO_LOGIN}. Unknown tokens are dropped, and repeats collapse because the
	 * result is a set.
	 */
	private synchronized void configureAuthentication(String allowedAuthMethodsCsv, String autoLoginUsername) {
		Set allowed = new HashSet();
		// trimToEmpty guards against a null setting, and StringUtils.split skips empty tokens, so
		// ",,ID," yields just "ID".
		String[] authMethods = StringUtils.split(StringUtils.trimToEmpty(allowedAuthMethodsCsv), ",");
		for (String m : authMethods) {
			String method = StringUtils.trimToEmpty(m);
			// Each token is trimmed before the exact comparison, so " ID " is accepted but "id" is
			// not.
			if (method.length() > 0 && (method.equals(AuthMode.AUTO) || method.equals(AuthMode.ID)
					|| method.equals(AuthMode.CARD) || method.equals(AuthMode.USERNAME))) {
				allowed.add(method);
			}
		}
		// If nothing valid remains, username/password is forced as the only mode, so the set
		// stored here is never empty.
		if (allowed.isEmpty()) {
			logger.warn("No authentication methods enabled, assuming username/password");
			allowed.add(AuthMode.USERNAME);
		} else {
			// The auto-login user name is trimmed and stored only when auto login is allowed; a
			// missing name becomes "".
			if (allowed.contains(AuthMode.AUTO)) {
				setAutoLoginUsername(StringUtils.trimToEmpty(autoLoginUsername));
			}
		}
		setAuthModes(allowed);
	}

	/**
	 * Turns a CSV such as "en, fr_CA" into Locale objects via Locales.fromString, keeping the
	 * order given; a null or empty setting yields an empty list.
	 */
	private synchronized void configureLanguageSelectionLocales(String config) {
		List<Locale> localeList = new ArrayList<Locale>();
		if (config != null && !config.isEmpty()) {
			// String.split keeps empty and whitespace-only pieces such as those in "en,,fr", so
			// the blank check below is what skips them.
			String[] locales = config.split(",");
			for (String locale : locales) {
				if (StringUtils.isNotBlank(locale)) {
					locale = locale.trim();
					localeList.add(Locales.fromString(locale));
				}
			}
		}
		setLanguageSelectionLocales(localeList);
	}

}
