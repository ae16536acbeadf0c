package com.brarorex.device.account;

import javax.annotation.Nullable;

/**
 * Represents the details of the credit account.
 */
public class AccountDetails {
    /**
     * May be absent; hasBalance reports whether it is present.
     */
    @Nullable
    private AccountBalance creditAndBalance;
    private String name;

    /**
     * Whether the credit has no transaction limit or not.
     */
    public boolean isUnrestricted() {
        // Throws NullPointerException when no balance is present, so check hasBalance first.
        return creditAndBalance.isUnrestricted();
    }

    /**
     * The balance of the credit.
     *
     * @return the balance value
     */
    public double getBalance() {
        return creditAndBalance.getBalance();
    }

    /**
     * Get the name of the credit.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if the balance information is present, otherwise false.
     */
    public boolean hasBalance() {
        return null != creditAndBalance;
    }
}
