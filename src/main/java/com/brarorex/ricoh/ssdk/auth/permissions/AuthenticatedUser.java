package com.brarorex.ricoh.ssdk.auth.permissions;

/**
 * Interface to abstract information about an authenticated user from the different sources of that information.
 */
public interface AuthenticatedUser {
    /**
     * Implementations feed both the external auth response and the tracking Subject. Each colour
     * flag is read alongside its plain counterpart.
     */
    String getUsername();

    String getUserId();

    String getDisplayName();

    String getEmailAddress();

    String getPassword();

    boolean isBrowserPermitted();

    boolean isCopyingPermitted();

    boolean isColorCopyingPermitted();

    boolean isScanningPermitted();

    boolean isFaxingPermitted();

    boolean isPrintingPermitted();

    boolean isColorPrintingPermitted();

    boolean isDocumentServerPermitted();
}
