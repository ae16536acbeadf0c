package com.brarorex.device.connection;

/**
 Public interface for UI views involved in server connection and initialization.
 */
public interface ConnectionView {

    /**
     Returns whether a connection attempt should be made to the currently configured server.

     @return {@code true} if a connection should be initiated.
     */
    boolean shouldAttemptConnection();

    /**
     Notifies the client that a new connection is being established with the hostname specified.
     */
    void attemptingConnection(String hostname);

    /**
     Notifies the client that the device config is being checked on the server.
     */
    void checkingDeviceConfig();

    /**
     Notifies the client that the connection has been established.
     */
    void connectionEstablished();

    /**
     Notifies the client that the configuration is being retrieved from the server.
     */
    void retrievingConfiguration();

    /**
     Gets called from the server connection initialization process to update the retry count.

     @param retryCount The number of retry attempts that have been made.
     */
    void updateRetryCount(int retryCount);

    /**
     Allows the user to retry the connection.
     */
    void enableRetry();

    /**
     Displays a generic error to the user.
     */
    void showError(String errorMessage);

    /**
     Displays an error message when the certificate is empty.
     */
    void showEmptyCertificateError();

    /**
     Displays a dialog prompting to accept a new certificate from the server.
     */
    void showUnknownCertificateError(UnknownCertificate unknownCertificate);

    /**
     Displays a dialog when the device cannot communicate with the server due to an unsupported API version.
     */
    void showUnsupportedServerApiVersion();

    /**
     Displays an error message when there are no licenses for the device on the server.
     */
    void showUnlicensedError();

    /**
     Displays the login screen.
     */
    void showLoginScreen();

    /**
     Displays a dialog when the device's type is invalid.
     */
    void showInvalidDeviceTypeError();

    /**
     Displays a dialog when the device's name is a duplicate of another device's name.
     */
    void showDuplicateDeviceError(String deviceName);

    /**
     Displays a dialog when the device is not able to register.
     */
    void showCannotRegisterDeviceError(String deviceName);

    /**
     Displays a dialog when the device is disabled.
     */
    void showDeviceDisabledMessage();
}
