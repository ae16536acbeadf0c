/*
 * Network job user with a fixed ID and display name that may fax but not print.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

public class NetworkFaxJobUser extends NetworkUser {
    public static final String USER_ID = "PAPERCUT_RICOH_FAX_USER_####";
    private static final String DISPLAY_NAME = "PAPERCUT_RICOH_FAX_USER";

    NetworkFaxJobUser() {
        super(DISPLAY_NAME, USER_ID, true, false);
    }
}
