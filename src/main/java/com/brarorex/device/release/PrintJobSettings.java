/*
 * Print settings of a held job (account, grayscale, duplex, copies and paper size) as read by
 * Gson, with getters only. Its value-based equals is what HeldPrintJob uses to compare current and
 * original settings, and PrintSettingsUpdate.from copies these values into an update.
 */
package com.brarorex.device.release;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PrintJobSettings implements Serializable {

    @Nullable
    private PrintJobAccount account;

    private boolean grayscale;
    private boolean duplex;
    private int copies;
    private String paperSize;

    public boolean hasAccount() {
        return account != null;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public int getCopies() {
        return copies;
    }

    @Nullable
    public PrintJobAccount getAccount() {
        return account;
    }

    /**
     * Equal when all five fields match; the account is compared through PrintJobAccount.equals,
     * and two null accounts or paper sizes count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrintJobSettings)) {
            return false;
        }

        PrintJobSettings other = (PrintJobSettings) o;

        return new EqualsBuilder()
                .append(copies, other.copies)
                .append(paperSize, other.paperSize)
                .append(duplex, other.duplex)
                .append(grayscale, other.grayscale)
                .append(account, other.account)
                .isEquals();
    }

    /**
     * Hashes the same five fields as equals, so settings that are equal always give equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(3481, 6587)
                .append(copies)
                .append(paperSize)
                .append(duplex)
                .append(grayscale)
                .append(account)
                .toHashCode();
    }

}
