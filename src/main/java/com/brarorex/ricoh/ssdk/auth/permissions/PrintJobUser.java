/*
 * Fixed identity returned for print-job auth requests after the print-job permissions have been
 * set. It permits printing only, reports an empty password and a null email, and uses one constant
 * as both username and user ID.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

public class PrintJobUser implements AuthenticatedUser {

    /**
     * Public and shared by getUsername and getUserId, so both fields of the auth response carry
     * the same value after conversion.
     */
    public static final String USER_ID = "PAPERCUT_RICOH_PRINT_USER_####";
    private static final String displayName = "PAPERCUT_RICOH_PRINT_USER";

    @Override
    public String getUsername() {
        return USER_ID;
    }

    @Override
    public String getUserId() {
        return USER_ID;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getPassword() {
        // The success response sends this empty string as the PASSWORD extra.
        return "";
    }

    @Override
    public boolean isCopyingPermitted() {
        return false;
    }

    @Override
    public boolean isColorCopyingPermitted() {
        return false;
    }

    @Override
    public boolean isScanningPermitted() {
        return false;
    }

    @Override
    public boolean isFaxingPermitted() {
        return false;
    }

    @Override
    public boolean isDocumentServerPermitted() {
        return false;
    }

    @Override
    public boolean isPrintingPermitted() {
        // Printing is the only permission granted, so PRINTER_PERMISSION is "all" and every other
        // permission is "none", including copying.
        return true;
    }

    @Override
    public boolean isBrowserPermitted() {
        return false;
    }

    @Override
    public String getEmailAddress() {
        // The response builder trims this null to an empty EMAIL extra.
        return null;
    }
}
