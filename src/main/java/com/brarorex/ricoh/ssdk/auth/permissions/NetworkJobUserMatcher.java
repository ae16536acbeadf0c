/*
 * Tells whether a user ID is one of the two fixed print and fax job IDs. Each ID matches either as
 * written or in the hashed form that convert produces, which is the form
 * ExternalAuthRequestReceiver sends back as USER_ID. The hashed values are computed once, when the
 * class loads.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

import com.brarorex.ricoh.ssdk.auth.SmartSdkCompatibleUsernameConverter;

import org.apache.commons.lang3.StringUtils;

public final class NetworkJobUserMatcher {
    
    private static final String NETWORK_PRINT_JOB_USER_ID = "PAPERCUT_RICOH_PRINT_USER_####";
    private static final String NETWORK_FAX_JOB_USER_ID = "PAPERCUT_RICOH_FAX_USER_####";

    private static final String NETWORK_PRINT_JOB_USER_ID_HASHED = SmartSdkCompatibleUsernameConverter.convert(NETWORK_PRINT_JOB_USER_ID);
    private static final String NETWORK_FAX_JOB_USER_ID_HASHED = SmartSdkCompatibleUsernameConverter.convert(NETWORK_FAX_JOB_USER_ID);

    private NetworkJobUserMatcher() {
    }

    /**
     * A null userId matches neither form, so the result is false.
     */
    public static boolean isNetworkPrintJobUser(String userId) {
        return StringUtils.equals(userId, NETWORK_PRINT_JOB_USER_ID) || StringUtils.equals(userId, NETWORK_PRINT_JOB_USER_ID_HASHED);
    }

    public static boolean isNetworkFaxJobUser(String userId) {
        return StringUtils.equals(userId, NETWORK_FAX_JOB_USER_ID) || StringUtils.equals(userId, NETWORK_FAX_JOB_USER_ID_HASHED);
    }
}
