/*
 * Base for users that submit jobs over the network instead of logging in at the panel. Subclasses
 * pass in the name, ID and fax and print flags through the constructor. Every other permission is
 * a constant false, and there is no email or password.
 */
package com.brarorex.ricoh.ssdk.auth.permissions;

public abstract class NetworkUser implements AuthenticatedUser {
    private final String displayName;
    private final String userId;
    private final boolean canFax;
    private final boolean canPrint;

    NetworkUser(final String displayName, final String userId, final boolean canFax, final boolean canPrint) {

        this.displayName = displayName;
        this.userId = userId;
        this.canFax = canFax;
        this.canPrint = canPrint;
    }

    @Override
    public String getUsername() {
        // Username and user ID are the same value.
        return getUserId();
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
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
        return canFax;
    }

    @Override
    public boolean isPrintingPermitted() {
        return canPrint;
    }

    @Override
    public boolean isColorPrintingPermitted() {
        // Colour printing follows the print flag, so the print job user gets it and the fax job
        // user does not.
        return isPrintingPermitted();
    }

    @Override
    public boolean isDocumentServerPermitted() {
        return false;
    }

    @Override
    public String getEmailAddress() {
        // Callers must handle a null email.
        return null;
    }

    @Override
    public String getPassword() {
        return "";
    }

    @Override
    public boolean isBrowserPermitted() {
        // Network users never get browser access.
        return false;
    }
}
