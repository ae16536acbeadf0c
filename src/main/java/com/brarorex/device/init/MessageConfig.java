/*
 * Holds server-supplied message texts by key in one shared instance created by getInstance.
 * configure merges each new map over the old one, trims string values and turns literal
 * backslash-n sequences into newlines. It then reports a missing welcome text in the defaults map,
 * and finally turns a DEFAULT welcome text into null. containsKey and get share the object lock
 * with loading, so a reader never sees a half-applied load.
 */
package com.brarorex.device.init;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageConfig extends BaseConfig {
    public static final String ASSOCIATE_CARD = "card-association";
    public static final String ASSOCIATE_CARD_BUTTON = "card-association-button";
    public static final String ASSOCIATE_CARD_TITLE = "card-association-title";
    public static final String CARD_ASSOCIATED_MESSAGE_1 = "card-associated-1";
    public static final String CARD_ASSOCIATED_MESSAGE_2 = "card-associated-2";
    public static final String CARD_ASSOCIATED_TITLE = "card-associated-title";
    /**
     * Compared case-sensitively here, unlike isDefault in the device settings.
     */
    private static final String DEFAULT = "DEFAULT";
    public static final String INVALID_ACCESS_CODE = "invalid-access-code";
    public static final String LOGIN_ACCESS_CODE_INSTRUCTION = "login-access-code-instruction";
    public static final String LOGIN_ACCESS_CODE_OR_CARD_INSTRUCTION = "login-access-code-or-card-instruction";
    public static final String LOGIN_CARD_INSTRUCTION = "login-card-instruction";
    public static final String NO_ACCESS_CODE_BUTTON = "no-access-code-button";
    public static final String NO_ACCESS_CODE_BUTTON_SHORT = "no-access-code-button-short";
    public static final String NO_ACCESS_CODE_BUTTON_CLICKABLE = "no-access-code-button-clickable-action";
    public static final String RELEASE_NO_JOBS_MESSAGE_1 = "release-no-jobs-message-1";
    public static final String RELEASE_NO_JOBS_MESSAGE_2 = "release-no-jobs-message-2";
    public static final String SCAN_FIELD_VALIDATION_NUMBER = "scan.error-fields-not-number";
    public static final String SCAN_FIELD_VALIDATION_URL = "scan.error-fields-not-url";
    public static final String SCAN_FIELD_VALIDATION_EMAIL = "scan.error-fields-not-email";
    public static final String SCAN_FIELD_VALIDATION_VALUE_REQUIRED = "scan.error-fields-value-required";
    public static final String WELCOME = "login-welcome";
    public static final String WELCOME_TEXT_KEY = "welcome-text";
    public static final String REQUEST_ACCESS_TITLE = "request-access-title";
    public static final String REQUEST_ACCESS_INSTRUCTION = "request-access-instruction";
    public static final String REQUEST_ACCESS_EMAIL_HINT = "request-access-email-address-hint";
    public static final String REQUEST_ACCESS_SENT_TEXT = "request-access-sent-text";
    public static final String REQUEST_ACCESS_BUTTON = "request-access-button";
    public static final String REQUEST_ACCESS_SENT_TITLE = "request-access-sent-title";
    public static final String REQUEST_ACCESS_INVALID_EMAIL = "request-access-invalid-email";
    private static MessageConfig messageCache;
    /**
     * Never cleared: keys from earlier loads stay unless a later map overwrites them.
     */
    private final Map<String, Object> messages;

    private MessageConfig() {
        super("message.config");
        this.messages = new HashMap<>();
    }

    /**
     * The defaults map passed here is discarded, so a blank welcome text goes unreported.
     */
    public synchronized void loadCache() {
        configure(load(), new Hashtable<>());
    }

    public static synchronized MessageConfig getInstance() {
        if (messageCache==null) {
            messageCache = new MessageConfig();
        }
        return messageCache;
    }

    public synchronized void loadFromServer(Hashtable<String, Object> config, Hashtable<String, Object> defaults) {
        configure(config, defaults);
        save(config);
    }

    private synchronized void configure(Hashtable<String, Object> config, Hashtable<String, Object> defaults) {
        this.messages.putAll(config);
        // Must run before processDefaults so that " DEFAULT " is trimmed first and then
        // recognised.
        sanitizeMessages();
        populateNewConfigs(defaults);
        processDefaults();
    }

    private void processDefaults() {
        if (DEFAULT.equals(messages.get(MessageConfig.WELCOME_TEXT_KEY))) {
            // The key stays present with a null value, so containsKey still returns true while get
            // returns null.
            messages.put(MessageConfig.WELCOME_TEXT_KEY, null);
        }
    }

    private void sanitizeMessages() {
        // put on an existing key is not a structural change, so replacing values inside this loop
        // does not break the iteration.
        for (Map.Entry<String, Object> entry : messages.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                // The regex matches a literal backslash followed by n, so those two characters in
                // "Hi\nthere" become a real line break; non-string values are left as they are.
                messages.put(entry.getKey(), ((String)value).trim().replaceAll("\\\\n", "\n"));
            }
        }
    }

    private void populateNewConfigs(Map<String, Object> defaults) {
        populateNewConfigs(MessageConfig.WELCOME_TEXT_KEY, "DEFAULT", defaults);
    }

    private void populateNewConfigs(String prefPath, String defaultVal, Map<String,Object> defaults) {
        // A missing, empty or blank welcome text is reported to defaults as DEFAULT; messages
        // itself is not changed.
        if (StringUtils.isBlank((String) messages.get(prefPath))) {
            defaults.put(prefPath, defaultVal);
        }
    }

    public synchronized boolean containsKey(String key) {
        return messages.containsKey(key);
    }

    /**
     * Returns null for unknown keys and for a welcome text that was DEFAULT.
     */
    public synchronized String get(String key) {
        return (String) messages.get(key);
    }
}
