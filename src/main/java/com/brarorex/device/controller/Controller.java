/*
 * Acts as the central coordinator for the device client, a singleton that owns the platform, the
 * server connection, the status updater, the optional scan controller and, in PMITC mode, the
 * PMITC services. initialize must run first to build the platform, load the configuration caches
 * in order and create those collaborators. After that, login, logout, restart, reconfiguration and
 * inactivity are driven through it using atomic flags that turn away overlapping calls. Logout
 * locks the device through TrackingController, clears ClientGlobal and then either asks
 * EventHandler for the login UI or restarts, and restart closes the connection and resets the
 * authentication and tracking controllers.
 */
package com.brarorex.device.controller;

import com.brarorex.device.AppMode;
import com.brarorex.device.InitialisationException;
import com.brarorex.device.Platform;
import com.brarorex.device.PlatformFactory;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.device.init.DeviceSpecificConfig;
import com.brarorex.device.init.GlobalConfig;
import com.brarorex.device.init.MessageConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.PmitcConnectionClient;
import com.brarorex.device.pmitc.linking.LinkingService;
import com.brarorex.device.pmitc.print.PrintService;
import com.brarorex.device.pmitc.registration.RegistrationService;
import com.brarorex.device.pmitc.userauth.UserAuthService;
import com.brarorex.device.scan.ScanController;
import com.brarorex.device.tracking.LockResult;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.embedded.remotelog.RemoteLogClient;
import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.logback.LogbackDebugLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Controller
{
    private static final Logger logger = LoggerFactory.getLogger(Controller.class);

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static Controller instance;
    /**
     * Set once by setReconfigurationRequired, checked by logoutUser to decide on a restart, and
     * cleared again when a new server connection arrives.
     */
    private final AtomicBoolean reconfigurationRequired = new AtomicBoolean(false);

    static
    {
        // Sets the ToStringBuilder default style for the whole JVM once this class loads, which
        // also affects ClientGlobal.toString.
        ToStringBuilder.setDefaultStyle(ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Called at the very start of a logout, before the device is locked and before the user is
     * cleared from ClientGlobal.
     */
    public static interface LogoutObserver
    {
        void logoutStarted();
    }


    /**
     * Turns away overlapping logoutUser calls; resetToInitialState also clears it.
     */
    private final AtomicBoolean isLogoutInProgress = new AtomicBoolean(false);
    private final AtomicBoolean isRestartInProgress = new AtomicBoolean(false);
    /**
     * Set by restartRequired and cleared at the end of restart, so each required restart is
     * reported to the event handler only once.
     */
    private final AtomicBoolean isRestartRequired = new AtomicBoolean(false);
    private final AtomicBoolean isInitializeInProgress = new AtomicBoolean(false);
    /**
     * Becomes true only after a full initialize succeeds; a failed attempt leaves it false so
     * initialize can be run again.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Guarded by its own monitor rather than by this object.
     */
    private final List<LogoutObserver> logoutObservers = new ArrayList<LogoutObserver>();
    private ServerConnection connection;
    private EventHandler eventHandler;
    private Platform platform;
    private String version;
    private DeviceSpecificConfig deviceSpecificConfig;
    private StatusUpdater statusUpdater;
    /**
     * Stays null when the platform reports no scanner, so callers must go through
     * getScanController or isIntegratedScanJobInProgress.
     */
    @Nullable
    private ScanController scanController;
    /**
     * Volatile because it is toggled and read from different threads without a lock.
     */
    private volatile boolean isInactivityHandlingDisabled;
    /**
     * Holds the last initialisation failure until getAndClearInitialisationException takes it.
     */
    private AtomicReference<InitialisationException> initialisationException = new AtomicReference<InitialisationException>();

    private AppMode appMode;
    private RegistrationService registrationService;
    private UserAuthService userAuthService;
    private LinkingService linkingService;
    private PrintService printService;

    public static synchronized Controller getInstance()
    {
        Controller result = instance;

        if (result == null)
        {
            result = instance = new Controller();
        }

        return result;
    }

    private Controller()
    {
    }

    /**
     * Adding the same observer twice has no effect because of the contains check.
     */
    public void addLogoutObserver(LogoutObserver logoutObserver)
    {
        synchronized (logoutObservers)
        {
            if (!logoutObservers.contains(logoutObserver))
            {
                logoutObservers.add(logoutObserver);
                logger.debug("Registered logout observer: {}", logoutObserver.getClass().getSimpleName());
            }
        }
    }

    /**
     * Logs a removal even when the observer was not registered.
     */
    public void removeLogoutObserver(LogoutObserver logoutObserver)
    {
        synchronized (logoutObservers)
        {
            logoutObservers.remove(logoutObserver);
            logger.debug("Removed logout observer: {}", logoutObserver.getClass().getSimpleName());
        }
    }

    public boolean isUserLoggedIn()
    {
        return ClientGlobal.getInstance().isUserLoggedIn();
    }

    /**
     * Reads the field without the monitor that getConnection and setConnection use.
     */
    public boolean isServerConnectionEstablished()
    {
        return connection != null;
    }

    /**
     * Two guards apply: a finished initialize returns at once, and a concurrent one is turned away
     * by the compare-and-set. The order matters: the platform must exist before its device config
     * and the PMITC services, and the global, system, message and device caches are loaded before
     * the connection config and the platform's onCachedConfigLoaded callback.
     */
    public void initialize(EventHandler eventHandler, PlatformFactory platformFactory, AppMode appMode)
    {
        if (isInitialized.get())
        {
            logger.debug("Already initialized");
            return;
        }

        if (!isInitializeInProgress.compareAndSet(false, true))
        {
            logger.debug("Initialize already in progress");
            return;
        }

        try
        {
            this.appMode = appMode;
            // Passes true to the status updater only in MF mode.
            statusUpdater = new StatusUpdater(appMode == AppMode.MF);
            this.eventHandler = eventHandler;
            platform = platformFactory.create();
            platform.initialise();
            version = platform.getVersion();
            
            logger.debug("Initializing, version={}", version);
            
            deviceSpecificConfig = platform.createDeviceSpecificConfig();
            
            GlobalConfig.getInstance().loadCache();
            
            SystemConfig systemConfig = SystemConfig.getInstance();
            systemConfig.loadCache();
            MessageConfig.getInstance().loadCache();
            deviceSpecificConfig.loadCache();

            // Remote logging is started only after the system config cache is loaded, since the
            // setting is read from it.
            if (systemConfig.isRemoteLoggingEnabled()) {
                RemoteLogClient.getInstance().start(new Configuration(), new LogbackDebugLogger(), null);
            }

            ConnectionConfig.getInstance().loadConfig();
            platform.onCachedConfigLoaded();

            // PMITC auth state is loaded from cache before the services are built on top of it.
            if (appMode == AppMode.PMITC) {
                PmitcAuth.getInstance().loadCache();
                createPmitcServices("printerapp.example", 443);
            }

            // Only if we have a scanner.
            if (platform.getFunctions().hasScanner() && platform.getScanner() != null)
            {
                scanController = new ScanController(platform.getScanner());
                logger.debug("ScanController initialized.");
            }
            else
            {
                logger.debug("Scanner does not exist, skipping initializing scanController.");
            }

            logger.debug("Initialized");

            // Reached only if every step above succeeded.
            isInitialized.set(true);
        }
        catch (InitialisationException e)
        {
            // Only InitialisationException is kept for later; any other exception propagates to
            // the caller, with the finally block still clearing the in-progress flag.
            initialisationException.set(e);
        }

        finally
        {
            isInitializeInProgress.set(false);
        }
    }

    /**
     * Needs initialize to have created the platform first, since it reads its network state. All
     * four services share one connection client, and the linking service is built before the
     * registration service because registration takes it as an argument.
     */
    public void createPmitcServices(String hostname, int port) {
        NetworkConnectionState networkConnectionState = platform.getNetworkConnectionState();
        PmitcConnectionClient pmitcConnectionClient = new PmitcConnectionClient(hostname, port, networkConnectionState);
        linkingService = new LinkingService(pmitcConnectionClient);
        registrationService = new RegistrationService(pmitcConnectionClient, linkingService);
        userAuthService = new UserAuthService(pmitcConnectionClient);
        printService = new PrintService(pmitcConnectionClient);
    }

    public boolean isInitialized()
    {
        return isInitialized.get();
    }

    /**
     * Returns null when nothing failed; each failure is handed out once, since the value is
     * cleared as it is read.
     */
    public InitialisationException getAndClearInitialisationException()
    {
        return initialisationException.getAndSet(null);
    }


    /**
     * Flags that a reconfiguration is required, restarting now unless a user
     * is logged in or a login is in progress.
     */
    void setReconfigurationRequired()
    {
        // Only the first request since the last server connection acts; later calls do nothing
        // until onServerConnected clears the flag, and a deferred reconfiguration is picked up by
        // logoutUser.
        if (reconfigurationRequired.compareAndSet(false, true))
        {
            if (!isUserLoggedIn() && !AuthenticationController.getInstance().isLoginInProgress())
            {
                // reconfigure now
                restart();
            }
            else
            {
                logger.debug("Reconfiguration required but delayed as a user is logged in.");
            }
        }
    }

    /**
     * The compare-and-set lets only one logout run at a time. The flow is foreground, notify
     * observers, lock the device, clear ClientGlobal, reset the user locale, then either restart
     * or show the login UI.
     */
    public void logoutUser()
    {
        if (!isLogoutInProgress.compareAndSet(false, true))
        {
            logger.debug("Logout already in progress");
            return;
        }

        try
        {
            logger.debug("Starting user logout process");

            boolean shouldRestart = false;

            // The UI is brought forward and observers are told before the device lock is
            // attempted.
            foregroundRequired();

            notifyObserversOfLogoutStarted();

            try
            {
                TrackingController trackingController = TrackingController.getInstance();

                LockResult lockResult = trackingController.lockDevice();

                logger.debug("Lock result: {}", lockResult);

                if (LockResult.LOCK_ABORTED.equals(lockResult))
                {
                    // An aborted lock leaves the user logged in; the finally block still clears
                    // the in-progress flag.
                    return;
                }
                else if (LockResult.LOCK_ALREADY_IN_PROGRESS.equals(lockResult))
                {
                    // A lock is already running; log out once it has completed
                    trackingController.logoutWhenLocked();
                    return;
                }
            }
            catch (ConnectionException e)
            {
                // A failed transaction upload does not stop the logout; the user is still cleared,
                // and a restart follows.
                logger.error("Failed to upload device transaction to server", e);
                shouldRestart = true;
            }

            // The user is cleared before any restart, so the isUserLoggedIn check inside
            // closeConnectionAndCleanup finds nobody and does not start a nested logout.
            ClientGlobal.getInstance().logoutUser();

            // On logout, if later the reconfiguration is required, then restart the application
            if (reconfigurationRequired.get())
            {
                logger.debug("Reconfiguration required");
                shouldRestart = true;
            }

            ApplicationLocale.getInstance().setUserLocale(null);

            if (shouldRestart)
            {
                // restart runs closeConnectionAndCleanup and then the event handler's restarted
                // callback instead of initialLoginUiRequired.
                restart();
            }
            else
            {
                // If a restart is in progress, don't call the restart event handler
                // here, as restart will call restarted on eventHandler
                if (isRestarting())
                {
                    logger.debug("Restart in progress, skipping logout completed event handling");
                }
                else
                {
                    eventHandler.initialLoginUiRequired();
                }
            }

            logger.debug("Completed user logout process");
        }
        finally
        {
            isLogoutInProgress.set(false);
        }
    }

    /**
     * The lock is held only while copying, so observers run without it and may register or
     * unregister observers themselves.
     */
    private void notifyObserversOfLogoutStarted()
    {
        List<LogoutObserver> logoutObserverCopy;
        synchronized (logoutObservers)
        {
            logoutObserverCopy = new ArrayList<LogoutObserver>(logoutObservers);
        }

        // Invoke on a copy of the listeners, to prevent the
        // ConcurrentModificationException
        for (LogoutObserver logoutObserver : logoutObserverCopy)
        {
            logoutObserver.logoutStarted();
        }
    }

    public boolean isLogoutInProgress()
    {
        return isLogoutInProgress.get();
    }

    /**
     * False before initialize has created a platform.
     */
    public boolean isSafeToBringToForeground()
    {
        Platform platform = getPlatform();

        return platform != null && platform.isSafeToBringToForeground();
    }

    /**
     * Does nothing but log a warning if called before initialize has set the event handler.
     */
    public void safeToBringToForegroundUpdated()
    {
        if (eventHandler != null)
        {
            eventHandler.safeToBringToForegroundUpdated();
        }
        else
        {
            logger.warn("eventHandler is null, cannot invoke safeToBringToForegroundUpdated.");
        }
    }

    /**
     * Refuses while TrackingController reports a lock or an unlock in progress; the first matching
     * reason is the one logged.
     */
    public boolean isSafeToChangeLockState()
    {
        String reason = null;
        if (TrackingController.getInstance().isLockInProgress())
        {
            reason = "lock in progress";
        }
        else if (TrackingController.getInstance().isUnlockInProgress())
        {
            reason = "unlock in progress";
        }

        if (StringUtils.isNotBlank(reason))
        {
            logger.debug("Cannot change lock state as {}", reason);
            return false;
        }

        return true;
    }

    /**
     * Checks run in order (lock state, then logout, then login), and only the first failing reason
     * is logged.
     */
    public boolean isSafeToChangeUserLoginState()
    {
        String reason = null;
        if (!isSafeToChangeLockState())
        {
            reason = "unable to change lock state";
        }
        else if (isLogoutInProgress())
        {
            reason = "logout in progress";
        }
        else if (AuthenticationController.getInstance().isLoginInProgress())
        {
            reason = "login in progress";
        }

        if (StringUtils.isNotBlank(reason))
        {
            logger.debug("Cannot perform logout or login operation as {}", reason);
            return false;
        }

        return true;
    }

    /**
     * A non-forced update reporting the printer state as false with a fixed waiting message.
     */
    public void issueAwaitingLoginStatusUpdate()
    {
        updateDeviceStatusSafe(false, false, "Waiting for user to log in");
    }

    /**
     * Only the first call notifies the event handler; later ones are ignored until restart clears
     * the flag.
     */
    public void restartRequired(String message)
    {
        if (isRestartRequired.compareAndSet(false, true))
        {
            logger.debug("Restart required");
            eventHandler.restartRequired(message);
        }
        else
        {
            logger.debug("Restart already required");
        }
    }

    /**
     * closeConnectionAndCleanup may call logoutUser, which may call back into restart; the
     * compare-and-set makes that nested call a logged no-op. The finally block clears both restart
     * flags even if cleanup or the callback throws.
     */
    public void restart()
    {
        if (isRestartInProgress.compareAndSet(false, true))
        {
            logger.debug("Restarting");

            try
            {
                closeConnectionAndCleanup();
                eventHandler.restarted();
            }
            finally
            {
                isRestartRequired.set(false);
                isRestartInProgress.set(false);
            }
        }
        else
        {
            logger.debug("Ignoring restart, already in progress");
        }
    }

    /**
     * Use this method to determine if the Controller has started the restarting
     * process - which can involve transitions to various states.
     *
     * @return true if a restart is required or in progress
     */
    public boolean isRestarting()
    {
        return isRestartRequired.get() || isRestartInProgress.get();
    }

    /**
     * Depends on initialize having created the status updater; the current remote logging setting
     * is passed along on each call.
     */
    public void updateDeviceStatusSafe(boolean forceUpdate, boolean printerState, String printerStatus)
    {
        boolean remoteLoggingEnabled = SystemConfig.getInstance().isRemoteLoggingEnabled();
        statusUpdater.updateDeviceStatusSafe(forceUpdate, printerState, printerStatus, remoteLoggingEnabled);
    }

    /**
     * Synchronized with setConnection, so readers see a connection set or cleared from another
     * thread.
     */
    public final synchronized ServerConnection getConnection()
    {
        return (connection);
    }

    public void cardSwipedToLogIn(String cardValue)
    {
        eventHandler.cardSwipedToLogin(cardValue);
    }

    public void foregroundRequired()
    {
        eventHandler.foregroundRequired();
    }

    public boolean isUserAdmin()
    {
        return platform.isUserAdmin();
    }

    /**
     * With no scanner there can be no integrated scan job, so this returns false.
     */
    private boolean isIntegratedScanJobInProgress()
    {
        if (scanController != null)
        {
            return scanController.isJobInProgress();
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the platform prefix, a hyphen and the serial number, for example prefix P and serial
     * 123 give P-123; null when the serial number is null or blank.
     */
    @Nullable
    public String getDefaultDeviceName()
    {
        logger.debug("Getting default device name");
        String serialNumber = platform.getSerialNumber();

        if (!StringUtils.isBlank(serialNumber))
        {
            return platform.getNamePrefix() + "-" + serialNumber;
        }

        return null;
    }

    /**
     * Only MF mode ever reports that connection setup is needed.
     */
    public boolean isMfConnectionSetupRequired()
    {
        return appMode == AppMode.MF && ConnectionConfig.getInstance().needsConfiguration();
    }

    /**
     * Clears any pending reconfiguration, since the new connection already reflects the current
     * configuration, then stores the connection before starting status updates and before the
     * tracking controller and platform act on it.
     */
    public void onServerConnected(ServerConnection connection)
    {
        logger.debug("onServerConnected");
        reconfigurationRequired.set(false);
        setConnection(connection);
        startStatusUpdater();
        TrackingController.getInstance().processIncompleteTransactionIfRequired();

        platform.onServerConnected();
    }

    /**
     * Errors from logout and from stopping the status updater are only logged, so the connection
     * is still closed and cleared even when they fail.
     */
    public void closeConnectionAndCleanup()
    {
        logger.debug("Closing connection, and cleaning up");
        
        // Runs first so a stale logout flag cannot make the logoutUser call below return straight
        // away.
        resetToInitialState();
        
        try
        {
            if (isUserLoggedIn())
            {
                logoutUser();
            }
        }
        catch (Exception ex)
        {
            logger.debug("Problem occurred logging out user.", ex);
        }

        try
        {
            stopStatusUpdater();
        }
        catch (Exception e)
        {
            logger.debug("Problem occurred stopping status updater timer.", e);
        }

        logger.debug("Get connection");
        ServerConnection connection = getConnection();

        if (connection != null)
        {
            connection.close();
        }

        setConnection(null);
        
        // Runs again because the logout above may have left the authentication, tracking and
        // inactivity state changed.
        resetToInitialState();
        
        logger.debug("Completed cleanup.");
    }

    /**
     * Clears the logout flag, resets the authentication and tracking controllers and turns
     * inactivity handling back on.
     */
    private void resetToInitialState()
    {
        isLogoutInProgress.set(false);
        AuthenticationController.getInstance().setInitialState();
        TrackingController.getInstance().setInitialState();
        enableInactivityHandling();
    }

    public void disableInactivityHandling()
    {
        isInactivityHandlingDisabled = true;
        logger.debug("Inactivity handling disabled");
    }

    public void enableInactivityHandling()
    {
        isInactivityHandlingDisabled = false;
        logger.debug("Inactivity handling enabled");
    }

    /**
     * Each guard returns early in order: inactivity handling off, restart running, lock or unlock
     * running, login or logout running, integrated scan running.
     */
    public void onInactivityDetected()
    {
        if (isInactivityHandlingDisabled)
        {
            logger.debug("Inactivity detection has been disabled, inactivity will not be handled");
            return;
        }

        if (isRestartInProgress.get())
        {
            logger.debug("Restart already in progress, inactivity will not be handled");
            return;
        }

        TrackingController trackingController = TrackingController.getInstance();
        if (trackingController.isUnlockInProgress() || trackingController.isLockInProgress())
        {
            logger.debug("Unlock or lock in progress, inactivity will not be handled");
            return;
        }

        if (AuthenticationController.getInstance().isLoginInProgress() || isLogoutInProgress())
        {
            logger.debug("Login or logout in progress, inactivity will not be handled");
            return;
        }

        if (isIntegratedScanJobInProgress())
        {
            logger.debug("Integrated scan job in progress, inactivity will not be handled");
            return;
        }

        foregroundRequired();

        // With no user and a locked device, the login UI is requested only when a connection
        // exists. In every other case, including a user logged in or an unlocked device with no
        // user, the code falls through to a full logout.
        if (!isUserLoggedIn() && getPlatform().isDeviceLocked())
        {
            if (isServerConnectionEstablished())
            {
                logger.debug("Inactivity detected, requesting initial login UI");
                // The result of resetting the user locale is passed on so the handler knows
                // whether to apply the locale.
                boolean shouldSetLocale = ApplicationLocale.getInstance().setUserLocale(null);
                eventHandler.onInactivityDetectedWithoutLoggedInUser(shouldSetLocale);
            }
            else
            {
                logger.debug("Connection not established, inactivity will not be handled");
            }
        }
        else
        {
            logger.debug("Inactivity detected, logging out");
            logoutUser();
        }
    }

    public synchronized void setConnection(ServerConnection connection)
    {
        this.connection = connection;
    }

    public void setUserLocale(String userLocale)
    {
        // Both this and updateMessageConfig read the connection once into a local, so a concurrent
        // setConnection(null) cannot pull it away between the check and the call.
        ServerConnection connection = getConnection();

        if (connection == null)
        {
            logger.debug("No conn to set user locale on server");
        }
        else
        {
            connection.setUserLocale(userLocale);
        }
    }

    public void updateMessageConfig(String userLocale)
    {
        ServerConnection connection = getConnection();

        if (connection == null)
        {
            logger.debug("No conn to get device messages");
        }
        else
        {
            Hashtable<String, Object> deviceMessages = connection.getAllDeviceMessages(userLocale);
            // Device messages fetched for the locale are loaded together with an empty second
            // table.
            MessageConfig.getInstance().loadFromServer(deviceMessages, new Hashtable<String, Object>());
        }
    }

    public Platform getPlatform()
    {
        return platform;
    }

    public String getVersion()
    {
        // Both null and empty versions come back as a fixed placeholder.
        if (StringUtils.isEmpty(version))
        {
            return "Unknown version";
        }

        return version;
    }

    public DeviceSpecificConfig getDeviceSpecificConfig()
    {
        return deviceSpecificConfig;
    }

    private void startStatusUpdater()
    {
        statusUpdater.start();
    }

    private void stopStatusUpdater()
    {
        statusUpdater.stop();
    }

    /**
     * Only logs an error when no connection exists; nothing is thrown.
     */
    public void createNewServerSession()
    {
        ServerConnection connection = getConnection();
        if (connection != null)
        {
            connection.createNewSession();
        }
        else
        {
            logger.error("Unable to create new server session when there is no server connection");
        }
    }

    public boolean isDeviceDisplayingLogout()
    {
        return platform.isDeviceDisplayingLogout();
    }

    /**
     * Throws rather than returning null when no scanner was found during initialize.
     */
    public ScanController getScanController()
    {
        if (scanController != null)
        {
            return scanController;
        }
        else
        {
            throw new IllegalStateException("ScanController is not initialized, unable to get scanController.");
        }
    }

    /**
     * Convenience wrapper for {@link Thread#sleep(long)}, so that it's not
     * necessary to declare/catch InterruptedException everywhere we want to
     * sleep.
     *
     * @param milliseconds How long to sleep for, in milliseconds
     */
    public static void sleep(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that sleep cleared, so callers can still see that the
            // thread was interrupted; the method then returns early.
            Thread.currentThread().interrupt();
        }
    }

    public AppMode getAppMode()
    {
        return appMode;
    }

    /**
     * Saves the new host and port, blanking the stored device name and server fingerprint.
     */
    public void setPmitcConnectionConfig(String serverHostname, int serverPort) {
        ConnectionConfig connectionConfig = ConnectionConfig.getInstance();
        connectionConfig.setServerHostname(serverHostname);
        connectionConfig.setServerPort(serverPort);
        connectionConfig.setDeviceName("");
        connectionConfig.setTrustedServerFingerprint("");
        connectionConfig.save();
    }

    public LinkingService getLinkingService() {
        return linkingService;
    }

    public RegistrationService getRegistrationService()
    {
        return registrationService;
    }

    public UserAuthService getUserAuthService()
    {
        return userAuthService;
    }

    public PrintService getPrintService() {
        return printService;
    }

    /**
     * True only in PMITC mode while PmitcAuth reports the device as not linked.
     */
    public boolean shouldShowPmitcSetupScreen() {
        return appMode == AppMode.PMITC && !PmitcAuth.getInstance().isLinked();
    }
}
