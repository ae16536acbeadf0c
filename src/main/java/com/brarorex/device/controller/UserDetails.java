/*
 * Holds a user's account, charging and copy permissions, built by fromMap from a string-keyed map.
 * fromMap trims strings, applies defaults for some missing flags and parses an optional shared
 * account list and locale string. Most fields are public and mutable afterwards; canSelectAccount
 * derives whether the user may choose an account, and toString lists the fields for logging.
 */
package com.brarorex.device.controller;

import com.brarorex.device.account.SharedAccount;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDetails {

    private static final Logger logger = LoggerFactory.getLogger(UserDetails.class);

    public String username;
    public String fullName;
    public String emailAddress;
    public String homeDirectory;
    public boolean hasScanActions;
    public double balance;
    public String cardNumber;
    public Locale defaultLocale;

    public boolean hasAdvancedAccountOptions;

    public String autoChargeToSharedWithId;

    public SharedAccount defaultSharedAccount;

    /**
     * Private and read only by toString; true unless the map holds an explicit false.
     */
    private boolean restricted;

    public boolean canChargePersonal;

    public boolean canChargeSharedFromList;

    public boolean canChargeSharedWithCode;

    /**
     * The cost multiplier (ie. 0.10 to reduce cost or 1.5 to increase it).
     */
    private double costMultiplier;

    public boolean canCopy;

    public boolean canColorCopy;

    private int heldPrintJobCount;

    @SuppressWarnings("unchecked")
    public static UserDetails fromMap(Map<String, Object> data, String username) {
        UserDetails ud = new UserDetails();

        ud.username = username;
        // A null or whitespace value becomes "" and then falls back to the username below.
        ud.fullName = StringUtils.trimToEmpty((String) data.get("fullName"));

        // Use username if the full name has not been entered.
        if (StringUtils.isEmpty(ud.fullName)) {
            ud.fullName = username;
        }

        ud.emailAddress = StringUtils.trimToEmpty((String) data.get("emailAddress"));
        ud.homeDirectory = StringUtils.trimToEmpty((String) data.get("homeDirectory"));
        // True only when the stored value is the Boolean.TRUE instance; a missing key gives false.
        ud.hasScanActions = data.get("hasScanActions") == Boolean.TRUE;

        ud.balance = (Double) data.get("balance");

        {
            final Boolean restrictedTest = (Boolean) data.get("restricted");
            // Set restricted if the restricted flag was not found, or if it exists and is true.
            ud.restricted = restrictedTest == null || restrictedTest;
        }

        ud.canChargePersonal = (Boolean) data.get("canChargePersonal");
        ud.canChargeSharedFromList = (Boolean) data.get("canChargeSharedFromList");
        ud.canChargeSharedWithCode = (Boolean) data.get("canChargeSharedWithCode");
        ud.hasAdvancedAccountOptions = (Boolean) data.get("hasAdvancedAccountOptions");
        // A missing value becomes "", never null, so canSelectAccount and toString treat it as
        // blank.
        ud.autoChargeToSharedWithId = StringUtils.trimToEmpty((String) data.get("autoChargeToSharedWithId"));

        // Expected as [id, parent name, sub name]; with a missing key or fewer than three entries
        // defaultSharedAccount stays null, and entries past the third are ignored.
        final List<String> defaultSharedAccountData = (List<String>) data.get("defaultSharedAccount");

        if (defaultSharedAccountData != null && defaultSharedAccountData.size() >= 3) {
            final SharedAccount sharedAccount = new SharedAccount();
            sharedAccount.sharedAccountId = defaultSharedAccountData.get(0);
            sharedAccount.parentName = defaultSharedAccountData.get(1);
            sharedAccount.subName = defaultSharedAccountData.get(2);
            // Always marked enabled; the list carries no value for it.
            sharedAccount.enabled = true;

            ud.defaultSharedAccount = sharedAccount;
        }

        ud.costMultiplier = (Double) data.get("costMultiplier");
        // Defaults to true: only an explicit Boolean.FALSE turns copying off, so a missing key or
        // null allows it.
        ud.canCopy = !Boolean.FALSE.equals(data.get("canCopy"));
        ud.canColorCopy = (Boolean) data.get("canColorCopy");

        ud.heldPrintJobCount = (Integer) data.get("heldPrintJobCount");

        String sDefaultLocale = (String) data.get("defaultLocale");

        if (StringUtils.isBlank(sDefaultLocale)) {
            ud.defaultLocale = null;
        } else {
            try {
                // Example: "en_GB" gives English, United Kingdom; an unparsable string is logged
                // and defaultLocale stays null, so a bad locale never fails the whole build.
                ud.defaultLocale = LocaleUtils.toLocale(sDefaultLocale.trim());
            } catch (IllegalArgumentException e) {
                logger.error("Unable to parse default locale: {}", sDefaultLocale, e);
            }
        }

        return ud;
    }

    /**
     * Example: a blank auto-charge id with canChargeSharedWithCode true gives true; any non-blank
     * auto-charge id gives false whatever the charge flags, and canChargePersonal plays no part.
     */
    public boolean canSelectAccount() {
        return StringUtils.isBlank(autoChargeToSharedWithId)
                && (canChargeSharedFromList || canChargeSharedWithCode);
    }

    @Override
    public String toString() {
        ToStringBuilder stringBuilder = new ToStringBuilder(this)
            .append("username", username)
            .append("fullName", fullName)
            .append("emailAddress", emailAddress)
            .append("homeDirectory", homeDirectory)
            .append("hasScanActions", hasScanActions)
            .append("balance", balance)
            .append("restricted", restricted)
            .append("canChargePersonal", canChargePersonal)
            .append("canChargeSharedWithCode", canChargeSharedWithCode)
            .append("canChargeSharedFromList", canChargeSharedFromList)
            .append("hasAdvancedAccountOptions", hasAdvancedAccountOptions)
            .append("costMultiplier", costMultiplier)
            .append("canCopy", canCopy)
            .append("canColorCopy", canColorCopy)
            .append("heldPrintJobCount", heldPrintJobCount)
            .append("cardNumber", cardNumber)
            .append("defaultLocale", defaultLocale);

        // After fromMap this is "" rather than null, so it is appended; it is left out only when
        // set to null directly.
        if (autoChargeToSharedWithId != null) {
            stringBuilder.append("autoChargeToSharedWithId", autoChargeToSharedWithId);
        }

        // Null when the map lacked a shared account list of at least three entries.
        if (defaultSharedAccount != null) {
            stringBuilder.append("defaultSharedAccount", defaultSharedAccount);
        }

        return stringBuilder.toString();
    }

}
