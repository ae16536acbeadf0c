package com.brarorex.android.account;

import com.brarorex.android.common.TopLevelFragment;

/**
 * Implemented by whoever receives the account chosen in a TopLevelFragment, together with its
 * comment and invoice choice.
 */
public interface AccountSelectedListener {
    /**
     * Invoked when a user selects an account
     *
     * @param source  The TopLevelFragment using this listener
     * @param account the newly selected account
     * @param comment an optional comment
     * @param invoice a flag saying if this should be invoiced or not
     */
    void onAccountSelected(TopLevelFragment source, Account account, String comment, Boolean invoice);
}
