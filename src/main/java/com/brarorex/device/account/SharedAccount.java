/*
 * Holds one shared account from the server, built either from a positional list of field values
 * or, through Gson, from JSON objects whose keys match the field names. Identity rests on
 * sharedAccountId alone, so equal ids compare equal in sets and maps whatever the other fields
 * hold. The display name joins parent and sub names, and toString leaves out optional fields that
 * are blank or zero.
 */
package com.brarorex.device.account;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents the account information returned by the server.
 */
public class SharedAccount {
    public String sharedAccountId;
    public String parentName;
    public String subName;
    public boolean enabled;
    public String parentCode;
    public String subCode;
    private int subAccountCount;
    public String invoiceOption;
    public String commentOption;

    /**
     * Constructs a filled SharedAccount object from a list of field values.
     */
    static SharedAccount fromList(List<Object> accountData) {
        // A null or empty list yields null rather than an empty account.
        if (accountData == null || accountData.isEmpty()) {
            return null;
        }

        SharedAccount account = new SharedAccount();
        // Values are read by position, from 0 for the id to 8 for the comment option, so the list
        // needs at least nine elements of the cast types or the cast throws ClassCastException.
        account.sharedAccountId = (String) accountData.get(0);
        account.parentName = (String) accountData.get(1);
        account.subName = (String) accountData.get(2);
        account.enabled = (Boolean) accountData.get(3);
        account.parentCode = (String) accountData.get(4);
        account.subCode = (String) accountData.get(5);
        account.subAccountCount = (Integer) accountData.get(6);
        account.invoiceOption = (String) accountData.get(7);
        account.commentOption = (String) accountData.get(8);
        return account;
    }

    static List<SharedAccount> fromJsonArray(JsonArray response) {
        // The anonymous TypeToken subclass keeps the generic List type that Gson needs to create
        // SharedAccount elements.
        Type collectionType = new TypeToken<List<SharedAccount>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(response, collectionType);
    }

    static List<SharedAccount> fromListOfLists(List<List<Object>> list) {
        List<SharedAccount> foundAccounts = new ArrayList<SharedAccount>();
        for (List<Object> detail : list) {
            foundAccounts.add(fromList(detail));
        }
        return foundAccounts;
    }

    /**
     * Use this method to get the fully formatted account name.
     */
    public String getFullAccountName() {
        // Parent Sales with sub East gives Sales\East; a blank sub name gives just Sales.
        return StringUtils.isBlank(subName) ? parentName : parentName + '\\' + subName;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping the two consistent.
        return sharedAccountId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SharedAccount && this.sharedAccountId.equals(((SharedAccount) obj).sharedAccountId);
    }

    @Override
    @Nonnull
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this)
                .append("sharedAccountId", sharedAccountId)
                .append("parentName", parentName)
                .append("subName", subName)
                .append("enabled", enabled);
        // Optional text fields appear only when they hold non-blank text.
        if (StringUtils.isNotBlank(parentCode)) {
            builder.append("parentCode", parentCode);
        }
        if (StringUtils.isNotBlank(subCode)) {
            builder.append("subCode", subCode);
        }
        // A count of zero is omitted, so the output does not show sub-account counts for accounts
        // without sub-accounts.
        if (subAccountCount > 0) {
            builder.append("subAccountCount", subAccountCount);
        }
        if (StringUtils.isNotBlank(invoiceOption)) {
            builder.append("invoiceOption", invoiceOption);
        }
        if (StringUtils.isNotBlank(commentOption)) {
            builder.append("commentOption", commentOption);
        }
        return builder.toString();
    }
}
