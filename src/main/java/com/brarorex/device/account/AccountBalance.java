/*
 * Credit balance and restriction flag, filled by Gson from the server's JSON; unrestricted is
 * simply its negation.
 */
package com.brarorex.device.account;

public class AccountBalance {
    private double balance;
    private boolean isRestricted;

    public boolean isUnrestricted() {
        return !isRestricted();
    }

    public double getBalance() {
        return balance;
    }

    public boolean isRestricted() {
        return isRestricted;
    }
}
