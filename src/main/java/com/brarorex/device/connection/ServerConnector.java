package com.brarorex.device.connection;

import com.brarorex.device.AppMode;
import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.device.init.CustomLogoConfig;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.init.MessageConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.ConnectionCertificateException;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.network.ServerSupportException;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.UnlinkedApplicationException;
import com.brarorex.embedded.remotelog.RemoteLogClient;
import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.logback.LogbackDebugLogger;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for creating a connection to the server.
 */
public class ServerConnector {
    /**
     * The logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ServerConnector.class);

    /**
     * One SecureRandom instance supplies the jitter for every retry delay.
     */
    private static final Random random = new SecureRandom();

    /**
     * Creates the underlying ServerConnection that will be used to talk to the
     * server.
     */
    private final ServerConnectionCreator serverConnectionCreator;

    public ServerConnector() {
        this.serverConnectionCreator = new ServerConnectionCreator();
    }

    /**
     * Creates a connection to the server, obtains required config data and then
     * passes control to the Controller.
     * 
     * @param view ConnectionView to notify of progress.
     */
    public void connect(ConnectionView view) {
        // Close any existing client connection
        Controller controller = Controller.getInstance();
        controller.closeConnectionAndCleanup();

        view.checkingDeviceConfig();
        // Get the hostname already loaded (or provided by command-line args)
        ConnectionConfig config = ConnectionConfig.getInstance();
        logger.debug("config={}", config);

        // Prepare for the first attempt.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            // We need to set up the PMITC services before we connect.
            prepareForPMITCConnection();
        }

        view.attemptingConnection(config.getServerHostname());
        Controller.sleep(300);

        boolean connected = false;
        ServerConnection connection = null;
        int attemptsMade = 0;
        // The loop ends when a connection is fully set up or the view stops asking for attempts.
        // Terminal failures leave through a break instead.
        while (!connected && view.shouldAttemptConnection()) {
            attemptsMade++;
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                connection = establishConnection(view);
                Controller.sleep(300);

                // A false result means the failure has already been shown to the view. Retrying
                // would only repeat the same registration error.
                if (!registerApp(connection, view))
                    break;

                retrieveAndApplyConfiguration(connection, view);

                final String overrideURL =
                        SystemConfig.getInstance().getCompatibilityOverrideURL();
                final String appFacingURL = config.getServerHostname();

                // Only in PMITC mode, and only when the server names a different non-empty URL.
                // Once the app-facing hostname matches the override, ignoring case, this branch is
                // skipped, so it cannot repeat on the same URL.
                if (Controller.getInstance().getAppMode() == AppMode.PMITC
                                && !StringUtils.isEmpty(overrideURL)
                                && !appFacingURL.equalsIgnoreCase(overrideURL)) {
                    // The server has told us to re-connect via some other URL,
                    // so retry straight away without waiting.
                    logger.debug(
                            "Detected compatibility override url: {}, will re-connect.",
                            overrideURL);
                    Controller.getInstance()
                            .setPmitcConnectionConfig(overrideURL, 443);
                    // Skips the retry count update and the backoff sleep below. connected stays
                    // false, so the loop runs again at once.
                    continue;
                } else {
                    Controller.sleep(300);
                    connected = true;
                }
            } catch (UnlinkedApplicationException uae) {
                // An unlinked application is not retried. The controller restarts and this loop
                // ends.
                controller.restart();
                break;
            } catch (ServerSupportException sse) {
                // An unsupported server API version is terminal. It is shown once and no retry
                // follows.
                logger.debug(sse.getMessage());
                view.showUnsupportedServerApiVersion();
                break;
            } catch (ConnectionCertificateException cce) {
                // We encountered a certificate problem.
                // Notify the view to show the error, or let them do anything
                // which may lead to us retrying the connection, e.g. accept the
                // certificate.
                handleCertificateException(cce, view);
            } catch (ConnectionException ce) {
                // Certificate and connection errors do not break. They fall through to the backoff
                // step below, and the loop retries while the view allows.
                handleConnectionException(ce, view);
            } catch (Exception e) {
                // Any other exception ends the loop after its message is shown.
                logger.error("Unexpected error connecting. {}", e.getMessage(), e);
                view.showError(e.getMessage());
                break;
            }

            // The retry count and delay apply only while still unconnected and the view wants more
            // attempts. After a success nothing here runs.
            if (!connected && view.shouldAttemptConnection()) {
                view.updateRetryCount(attemptsMade);
                Controller.sleep(getRetryMillis(controller, attemptsMade));
            }
        }
        // Reached after success, after any break, or after cancellation. The connection may be
        // null or left over from the last failed attempt.
        handleConnectionResult(view, connection, connected);
    }

    /**
     * Sets up the PMITC services and connection config for the region.
     */
    private void prepareForPMITCConnection() {
        // Both ports must be numeric or Integer.parseInt throws NumberFormatException. This runs
        // outside the retry loop's try, so the exception leaves connect.
        PmitcAuth auth = PmitcAuth.getInstance();

        Controller.getInstance().createPmitcServices(auth.getRegionPrinterAppGWURL(),
                Integer.parseInt(auth.getRegionPrinterAppGWPort()));

        Controller.getInstance().setPmitcConnectionConfig(
                auth.getRegionCompatibilityURL(),
                Integer.parseInt(auth.getRegionCompatibilityPort()));
    }

    private boolean registerApp(ServerConnection connection, ConnectionView view) {
        // Every mode other than MF takes the PMITC path.
        if (Controller.getInstance().getAppMode() == AppMode.MF)
            return registerAppWithMFServer(connection, view);
        else
            return registerAppWithPMITCServer(connection, view);
    }

    private boolean registerAppWithMFServer(ServerConnection connection,
            ConnectionView view) {
        final String deviceName = ConnectionConfig.getInstance().getDeviceName();
        DeviceRegistrationResult registrationResult =
                registerDevice(connection, deviceName);
        Controller.sleep(300);

        // A failed registration is reported to the view here. The caller then stops the connect
        // loop.
        if (registrationResult.hasRegistrationFailed()) {
            handleDeviceRegistrationFailure(registrationResult, deviceName, view);
            return false;
        }

        logDeviceInformation(registrationResult.getDeviceId());

        return true;
    }

    private boolean registerAppWithPMITCServer(ServerConnection connection, ConnectionView view) {
        // A failed device registration over the connection is reported to the view, as in MF mode.
        Controller.getInstance().getRegistrationService().register();

        // Also register the device over the server connection.
        final String deviceName = ConnectionConfig.getInstance().getDeviceName();
        DeviceRegistrationResult result = registerDevice(connection, deviceName);
        if (result.hasRegistrationFailed()) {
            handleDeviceRegistrationFailure(result, deviceName, view);
            return false;
        }
        return true;
    }

    /**
     * Returns the randomised interval in milliseconds to wait before the retry
     * with retry count {@code n}.
     * <p>
     * The initial interval is a random value in [1000, 1500). While the
     * interval doubled {@code n} times stays below the configured maximum, a
     * random value below {@code min(max, initial * 2^n)} is returned. After
     * that, the maximum less a random value below 10% of the maximum is
     * returned.
     * 
     * @param controller {@link Controller} used to retrieve max retry interval.
     * @param n the number of the current retry.
     * 
     * @return the retry interval in milliseconds.
     */
    private static long getRetryMillis(Controller controller, int n) {
        long max_millis_between_connection_retries =
                controller.getDeviceSpecificConfig().getMaxMillisBetweenConnectionRetries();
        Random random = ServerConnector.random;
        // The base interval falls between 1000 and 1499 ms and is drawn again on each call.
        int initial_milliseconds = (1000 + random.nextInt(500));

        // n is compared with floor(log2(max / initial)). Example: max 60000 and initial 1200 give
        // log2(50) ≈ 5.64, so the limit is 5 and retries 6 and up use the plateau. If max is below
        // initial the limit is 0 or negative, so every retry count of 1 or more plateaus.
        boolean fall_back_to_plateau_increment =
                n > (int) (Math.log(
                        (double) max_millis_between_connection_retries
                                / (double) initial_milliseconds)
                        / Math.log(2));
        if (fall_back_to_plateau_increment) {
            // Plateau result lies in (max - max/10, max], e.g. (54000, 60000] for max 60000. Max
            // must be at least 10, or nextInt gets a zero or negative bound and throws
            // IllegalArgumentException. Before the plateau the result is uniform below min(max,
            // initial * 2^n) and may be 0. For example, n = 3 with initial 1200 gives a value
            // below 9600.
            return max_millis_between_connection_retries
                    - random.nextInt(
                            (int) (max_millis_between_connection_retries / 10.));
        }

        // else do something like d(n) = d(k; 2^n)
        return random.nextInt((int) (Math.min(max_millis_between_connection_retries,
                Math.pow(2., n) * initial_milliseconds)));
    }

    /**
     * Notify the view that the connection succeeded or failed.
     * 
     * @param view View that should be updated.
     * @param connection The created connection object.
     * @param connected True if the connect attempt succeeded.
     */
    private void handleConnectionResult(ConnectionView view, ServerConnection connection,
            boolean connected) {

        // A cancelled view gets no success or failure update.
        if (view.shouldAttemptConnection()) {
            Controller controller = Controller.getInstance();
            logger.debug("Connection established: {}", connected);

            if (connected) {
                controller.onServerConnected(connection);

                if (SystemConfig.getInstance().isDisabledByAdmin()) {
                    view.showDeviceDisabledMessage();
                    view.enableRetry();
                } else {
                    view.showLoginScreen();
                }
            } else {
                // Null when establishConnection never returned on any attempt.
                if (connection != null) {
                    // Cleanup the last connection.
                    connection.close();
                }
                // Clears the controller's reference so a failed attempt leaves no connection in
                // use.
                controller.setConnection(null);
                view.enableRetry();
            }
        } else {
            logger.debug("View cancelled connection attempt");
        }
    }

    private void logDeviceInformation(String deviceId) {
        Platform platform = Controller.getInstance().getPlatform();
        String model =
                StringUtils.defaultIfEmpty(platform.getModelName(), "unknown");
        String sdkVersion =
                StringUtils.defaultIfEmpty(platform.getSdkVersion(), "unknown");

        logger.debug("Registered model: {} (SDK version: {}) as device {}", model,
                sdkVersion, deviceId);
    }

    /** Attempts to show a default certificate error message to the user. */
    private void handleCertificateException(ConnectionCertificateException cce,
            ConnectionView view) {
        X509Certificate[] certs = cce.getCertificates();
        UnknownCertificate unknownCert = new UnknownCertificate(cce);

        logger.debug("Certificate exception encountered");
        unknownCert.dumpCertificates("SHA1");
        // A null or empty chain gets the generic certificate error.
        if (certs != null && certs.length > 0) {
            view.showUnknownCertificateError(unknownCert);
        } else {
            view.showEmptyCertificateError();
        }
    }

    /**
     * Registers the device with the server.
     * 
     * @param connection ServerConnection
     * @param deviceName String
     * @return The device registration result.
     */
    private DeviceRegistrationResult registerDevice(ServerConnection connection,
            String deviceName) {

        Platform platform = Controller.getInstance().getPlatform();
        return new DeviceRegistrationResult(
                connection.registerDeviceWithCapabilities(deviceName,
                        platform.getDeviceType(),
                        getDeviceCapabilities()));
    }

    private Hashtable<String, Object> getDeviceCapabilities() {

        // Starts from a copy of the platform map. The capabilities added below replace any
        // platform entry with the same name. Hashtable rejects null keys and values, so the copy
        // throws NullPointerException if the platform map holds any.
        final Hashtable<String, Object> deviceCapabilities =
                new Hashtable<String, Object>(getPlatformCapabilities());

        addCapability("auth-guest-access", deviceCapabilities);

        addCapability("remote-logging", deviceCapabilities);

        addCapability("select-account-at-print-release", deviceCapabilities);

        // We can do device-side language selection.
        addCapability("language-selection", deviceCapabilities);

        // We can download a scan icon from a server-supplied URL.
        addCapability("scan-action-icons-from-url", deviceCapabilities);

        return deviceCapabilities;
    }

    private void addCapability(String capabilityName, Map<String, Object> capabilities) {

        // Each capability gets its own one-element list holding "TRUE".
        Vector<String> value = new Vector<String>();
        value.add("TRUE");
        capabilities.put(capabilityName, value);
    }

    /**
     * @return the platform's device capabilities
     */
    private Map<String, Object> getPlatformCapabilities() {
        logger.debug("Retrieving platform capabilities");
        return Controller.getInstance().getPlatform().getCapabilities();
    }

    /**
     * Opens a connection to the server.
     * 
     * @return the opened server connection.
     */
    private ServerConnection establishConnection(ConnectionView view) {
        ServerConnection connection = this.serverConnectionCreator.create();
        view.connectionEstablished();
        return connection;
    }

    /**
     * Apply config options received from the server to the MFD.
     * 
     * @param connection Server connection to use to retrieve configuration.
     */
    private void retrieveAndApplyConfiguration(ServerConnection connection,
            ConnectionView view) {
        // Configuration is applied before remote logging is handled, because the remote-logging
        // decision reads SystemConfig as loaded from the server.
        view.retrievingConfiguration();
        applyConfigFromServer(connection);
        handleRemoteLoggingConfiguration(connection);

        logger.debug("Updated config");
    }

    /**
     * Handle the remote logging system configuration settings as retrieved from
     * server.
     * <p/>
     * 
     * @param connection Connected remote server.
     */
    private void handleRemoteLoggingConfiguration(ServerConnection connection) {
        final RemoteLogClient remoteLogClient = RemoteLogClient.getInstance();
        // Starting is requested whenever the server enables remote logging. Stopping happens only
        // if the client is already running.
        if (SystemConfig.getInstance().isRemoteLoggingEnabled()) {
            logger.debug("Enabling remote logging");

            remoteLogClient.start(new Configuration(), new LogbackDebugLogger(),
                    connection);
        } else if (remoteLogClient.isStarted()) {
            logger.debug("Stopping remote logging");

            remoteLogClient.stop(connection);
        }
    }

    /**
     * Notify the view about a Connection exception.
     * 
     * @param ce Connection exception.
     * @param view View that should be updated.
     */
    private void handleConnectionException(ConnectionException ce, ConnectionView view) {
        logger.error("Error connecting to server. {}", ce.getMessage());

        // If an IOException was the cause, then it means we never connected to
        // the host. Don't display this message.
        if (ce.getCause() != null && ce.getCause() instanceof IOException) {
            // A cause of IOException is logged above but not shown to the user. The loop still
            // retries.
            return;
        }

        // Just show the error message for all other errors.
        view.showError(ce.getMessage());
    }

    private void handleDeviceRegistrationFailure(DeviceRegistrationResult result,
            String deviceName, ConnectionView view) {
        String errorCode = result.getErrorCode();

        // Switching on a String throws NullPointerException when the error code is null.
        switch (errorCode) {
            case "DUPLICATE_NAME":
                view.showDuplicateDeviceError(deviceName);
                break;

            case "INVALID_TYPE":
                view.showInvalidDeviceTypeError();
                break;

            case "NOT_LICENSED":
                view.showUnlicensedError();
                break;
            // Unrecognised codes fall back to the server's own error message.
            default:
                logger.warn("Unexpected error code ({}) when registering device.",
                        errorCode);
                view.showCannotRegisterDeviceError(result.getErrorMessage());
                break;
        }
    }

    /**
     * Apply config retrieved from server to our runtime.
     * 
     * @param connection Server connection.
     */
    private static void applyConfigFromServer(ServerConnection connection) {
        // Retrieve the global configuration and forward it to the appropriate
        // config object
        GlobalConfig.getInstance().loadFromServer(connection.getAllGlobalConfig());

        // Retrieve the SystemConfig
        Hashtable<String, Object> allDeviceConfig = connection.getAllDeviceConfig();
        // The same device config map feeds both SystemConfig and the device-specific config below.
        SystemConfig.getInstance().loadFromServer(allDeviceConfig);

        // Retrieve the device specific config and send back any keys we do not
        // recognise.
        Hashtable<String, Object> unknownKeys = new Hashtable<String, Object>();

        Controller.getInstance().getDeviceSpecificConfig()
                .loadFromServer(allDeviceConfig, unknownKeys);
        // Keys the device-specific config did not accept are sent back to the server, but only
        // when there is at least one.
        if (unknownKeys.size() > 0) {
            connection.setDeviceConfigs(unknownKeys);
        }

        // Retrieve the device custom logo, if there is one.
        String path = Controller.getInstance().getPlatform().getCustomLogoPath();
        CustomLogoConfig.getInstance().loadFromServer(connection.getArtifact(path));

        // Retrieve all custom messages.
        Hashtable<String, Object> invalidMessages = new Hashtable<String, Object>();
        // Reusing the variable is only correct because both device config consumers above have
        // finished with the previous map.
        allDeviceConfig = connection.getAllDeviceMessages(
                ApplicationLocale.getInstance().getLocale().toString());

        MessageConfig.getInstance().loadFromServer(allDeviceConfig, invalidMessages);
        // Messages rejected by MessageConfig are returned to the server only when there is at
        // least one.
        if (invalidMessages.size() > 0) {
            connection.setDeviceMessages(invalidMessages);
        }
    }
}
