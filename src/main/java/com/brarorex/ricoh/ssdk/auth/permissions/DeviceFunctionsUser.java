/*
 * Holds the user who logged in on the device front panel. The constructor copies that user's
 * details and the copy, scan, fax and print flags from the ClientGlobal once, and every query is
 * then answered from that copy. Colour copying, colour printing and document server access are
 * derived from the copying flag rather than stored separately.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.UserDetails;

/**
 * Authenticated user who has logged in on the device front panel and therefore has their details and
 * function permissions available to the ClientGlobal.
 */
class DeviceFunctionsUser implements AuthenticatedUser {

    private final UserDetails userDetails;
    private final boolean copyingPermitted;
    private final boolean scanningPermitted;
    private final boolean faxingPermitted;
    private final boolean printingPermitted;

    /**
     * Each flag is read only here, so later ClientGlobal changes need a new instance to be seen.
     */
    DeviceFunctionsUser(ClientGlobal clientGlobal) {
        userDetails = clientGlobal.getLoggedInUserDetails();
        copyingPermitted = clientGlobal.isCopyingPermitted();
        scanningPermitted = clientGlobal.isScanningPermitted();
        faxingPermitted = clientGlobal.isFaxingPermitted();
        printingPermitted = clientGlobal.isPrintingPermitted();
    }

    @Override
    public String getUsername() {
        return userDetails.username;
    }

    @Override
    public String getUserId() {
        // The user ID reuses the username, so both getters return the same value.
        return userDetails.username;
    }

    @Override
    public String getDisplayName() {
        return userDetails.fullName;
    }

    @Override
    public boolean isCopyingPermitted() {
        return copyingPermitted;
    }

    @Override
    public boolean isColorCopyingPermitted() {
        // Both must hold: copying true but canColorCopy false gives false.
        return isCopyingPermitted() && userDetails.canColorCopy;
    }

    @Override
    public boolean isScanningPermitted() {
        return scanningPermitted;
    }

    @Override
    public boolean isFaxingPermitted() {
        return faxingPermitted;
    }

    @Override
    public boolean isPrintingPermitted() {
        return printingPermitted;
    }

    @Override
    public boolean isColorPrintingPermitted() {
        // Follows colour copying, not the printing flag, so a user with printing false but colour
        // copying true gets true here.
        return isColorCopyingPermitted();
    }

    @Override
    public boolean isDocumentServerPermitted() {
        // Document server access mirrors the copying flag.
        return copyingPermitted;
    }

    @Override
    public String getEmailAddress() {
        return userDetails.emailAddress;
    }

    @Override
    public String getPassword() {
        // No password is kept for panel users, so this is always empty.
        return "";
    }

    @Override
    public boolean isBrowserPermitted() {
        // Browser access is granted to every panel user.
        return true;
    }
}
