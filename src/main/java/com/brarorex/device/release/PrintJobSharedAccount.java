/*
 * Details of a shared account charged for a job: its id, an optional comment and an invoiced flag,
 * set by Gson. PrintSettingsUpdate reads all three to build and check updates, and equality
 * compares them by value.
 */
package com.brarorex.device.release;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PrintJobSharedAccount implements Serializable {

    private String accountId;

    @SuppressWarnings("FieldCanBeLocal")
    private String comment;

    @SuppressWarnings("FieldCanBeLocal")
    private Boolean invoiced;

    public String getAccountId() {
        return accountId;
    }

    public String getComment() {
        return comment;
    }

    public Boolean isInvoiced() {
        return invoiced;
    }

    /**
     * Equal only when id, comment and invoiced flag all match, with nulls matching nulls; any
     * difference makes the owning account, and so the job settings, unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrintJobSharedAccount)) {
            return false;
        }

        PrintJobSharedAccount other = (PrintJobSharedAccount) o;

        return new EqualsBuilder()
                .append(accountId, other.accountId)
                .append(comment, other.comment)
                .append(invoiced, other.invoiced)
                .isEquals();
    }

    /**
     * Hashes the same three fields as equals so equal accounts share a hash code.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(6541, 1323)
                .append(accountId)
                .append(comment)
                .append(invoiced)
                .toHashCode();
    }

}
