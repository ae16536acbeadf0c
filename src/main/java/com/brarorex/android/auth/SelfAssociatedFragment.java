package com.brarorex.android.auth;

import com.brarorex.android.R;

/**
 * Displayed when a new card was successfully associated with an existing account.
 */
public class SelfAssociatedFragment extends SuccessFragment {

    /**
     * String resource ID shown by SuccessFragment, whose OK button opens a new login screen.
     */
    @Override
    protected int getMessage() {
        return R.string.cardAssociationSuccess;
    }
}
