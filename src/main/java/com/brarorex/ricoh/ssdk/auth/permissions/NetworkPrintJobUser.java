/*
 * Network job user with a fixed ID and display name that may print but not fax.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

public class NetworkPrintJobUser extends NetworkUser {
    public static final String USER_ID = "PAPERCUT_RICOH_PRINT_USER_####";
    private static final String DISPLAY_NAME = "PAPERCUT_RICOH_PRINT_USER";

    NetworkPrintJobUser() {
        super(DISPLAY_NAME, USER_ID, false, true);
    }
}
