/*
 * Callback for picking an account and for finishing its options.
 */
package com.brarorex.android.account;

public interface OnAccountSelectedListener
{
    void onAccountSelected( Account account );

    /**
     * comment and invoiceSelected may be null when no value was provided.
     */
    void onAccountOptionsSet( Account account, String comment, Boolean invoiceSelected );
}
