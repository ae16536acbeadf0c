package com.brarorex.android.auth;

import com.brarorex.android.R;

/**
 * Displayed when the user has successfully set their PIN.
 */
public class SetPinSuccessfulFragment extends SuccessFragment {

    /**
     * String resource ID shown by SuccessFragment.
     */
    @Override
    protected int getMessage() {
        return R.string.setPinSuccessfulMessage;
    }
}
