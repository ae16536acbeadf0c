/*
 * Account a held job is charged to: either the user's personal account or a shared account whose
 * details sit in sharedAccount, both set by Gson. Value-based equals and hashCode cover both
 * fields, so comparing settings also detects account changes.
 */
package com.brarorex.device.release;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PrintJobAccount implements Serializable {

    private boolean isPersonal;

    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    PrintJobSharedAccount sharedAccount;

    public boolean isPersonal() {
        return isPersonal;
    }

    /**
     * Needs a non-null sharedAccount; the callers shown use it only after isPersonal has returned
     * false.
     */
    String getSharedAccountId() {
        return sharedAccount.getAccountId();
    }

    /**
     * Equal only when the personal flag and the shared account details both match, with two null
     * shared accounts counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrintJobAccount)) {
            return false;
        }

        PrintJobAccount other = (PrintJobAccount) o;

        return new EqualsBuilder()
                .append(isPersonal, other.isPersonal)
                .append(sharedAccount, other.sharedAccount)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(6541, 1323)
                .append(isPersonal)
                .append(sharedAccount)
                .toHashCode();
    }
}
