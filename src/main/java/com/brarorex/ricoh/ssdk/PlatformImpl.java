/*
 * Adapts the device SDK to the application's Platform interface. The constructor makes sure the
 * storage home is in place and wires the login, logout, power and card-reader helpers around a
 * shared LoginState and AuthScreenDisplayState. It then loads device info, from a cache or a
 * device query, and creates a scanner only when the device reports one. initialise() must be
 * called afterwards to start the lifecycle singletons, register state listeners and broadcast
 * receivers, and start the polling service. Lock and unlock requests read LoginState to choose
 * between a logout and a login with a random password, and job monitoring and zero-stop go through
 * the EventTracker and Controller singletons.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarorex.android.common.ProgressOverlay;
import com.brarorex.device.AppMode;
import com.brarorex.device.InitialisationException;
import com.brarorex.device.Platform;
import com.brarorex.device.PlatformFunctions;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.DeviceSpecificConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.scan.Scanner;
import com.brarorex.device.scan.capability.IntegratedScanCapabilitiesBuilder;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.tracking.JobType;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.ricoh.ssdk.auth.DeviceInitiatedLoginStateListener;
import com.brarorex.ricoh.ssdk.auth.PaperCutAaaProvider;
import com.brarorex.ricoh.ssdk.auth.login.LoginInitiator;
import com.brarorex.ricoh.ssdk.auth.logout.DeviceLogout;
import com.brarorex.ricoh.ssdk.auth.logout.LogoutInitiator;
import com.brarorex.ricoh.ssdk.auth.logout.LogoutPreventionMonitor;
import com.brarorex.ricoh.ssdk.auth.permissions.UserPermissionsNotifier;
import com.brarorex.ricoh.ssdk.auth.state.AuthScreenDisplayState;
import com.brarorex.ricoh.ssdk.auth.state.LoginState;
import com.brarorex.ricoh.ssdk.config.DeviceInfo;
import com.brarorex.ricoh.ssdk.config.DeviceInfoCache;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;
import com.brarorex.ricoh.ssdk.encryption.Encryption;
import com.brarorex.ricoh.ssdk.panel.FunctionPriorityCompatibility;
import com.brarorex.ricoh.ssdk.panel.PanelSleep;
import com.brarorex.ricoh.ssdk.scan.IntegratedScanCapabilitiesImpl;
import com.brarorex.ricoh.ssdk.scan.ScanServiceInitializer;
import com.brarorex.ricoh.ssdk.scan.ScannerImpl;
import com.brarorex.ricoh.ssdk.storage.HDDRequirement;
import com.brarorex.ricoh.ssdk.storage.LegacyFileMigrator;
import com.brarorex.ricoh.ssdk.tracking.EventTracker;
import com.brarorex.ricoh.ssdk.tracking.JobPersister;
import com.brarorex.ricoh.ssdk.webapp.RemoteConfigurationReceiver;
import com.brarorex.util.Redact;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velralio.ssdk.function.common.SmartSDKApplication;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.property.DeviceProperty;
import jp.co.velralio.ssdk.wrapper.rws.property.GetDeviceInfoResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.property.GetNetworkResponseBody;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the AuthScreenDisplayState listener; it registers itself in
 * initialiseAuthScreenDisplayState during initialise().
 */
public class PlatformImpl implements Platform, AuthScreenDisplayState.AuthScreenDisplayStateListener {
    private static final Logger logger = LoggerFactory.getLogger(PlatformImpl.class);

    /**
     * Broadcast permission passed when registering the login and logout receivers, so only senders
     * holding it reach loginInitiator and logoutInitiator.
     */
    public static final String AUTH_EVENT_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_UI_EVENT_PERMISSION";
    private static final String CUSTOM_LOGO_PATH = "/custom/device/ricoh-smartsdk/logo.png";

    private final Context context;
    private final ProgressOverlay progressOverlay;
    /**
     * Both state objects are created here and handed to the initiators and listeners below, so
     * every component reads the same login and auth-screen state.
     */
    private final AuthScreenDisplayState authScreenDisplayState = new AuthScreenDisplayState();
    private final LoginState loginState = new LoginState();
    private final LoginInitiator loginInitiator;
    private final LogoutInitiator logoutInitiator;
    private final DeviceInitiatedLoginStateListener deviceInitiatedLoginStateListener;
    private final DevicePowerMode devicePowerMode;
    private final LogoutPreventionMonitor logoutPreventionMonitor;
    private final CardReaderListener cardReaderListener;

    private final DeviceInfo deviceInfo;
    private final ScannerImpl scanner;

    private PlatformFunctions platformFunctions;
    /**
     * Guards zeroStopNativeJob so its action runs once per monitoring session.
     * beginDeviceMonitoring resets it to false, and the first zero-stop flips it to true with
     * compareAndSet, so repeated or concurrent calls after that only log.
     */
    private final AtomicBoolean zeroStopped = new AtomicBoolean(false);
    private final PaperCutAaaProvider aaaProvider = new PaperCutAaaProvider();

    /**
     * Order matters: the HDD requirement is enforced before anything reads the home directory, and
     * configureSmartSdk sets the SDK's static context and product id before the device query in
     * getDeviceInfo and the scan service setup in initScanner.
     */
    PlatformImpl(RicohApplication application) throws InitialisationException {
        context = application.getApplicationContext();

        // We need the config on the external storage partition for this application
        if (shouldWriteToExternalStorage()) {
            new HDDRequirement(getHomeDirectory()).enforce(context);
        }

        progressOverlay = new ProgressOverlay(application);
        loginInitiator = new LoginInitiator(context, authScreenDisplayState, progressOverlay);
        logoutInitiator = new LogoutInitiator(context, progressOverlay, loginState);
        deviceInitiatedLoginStateListener = new DeviceInitiatedLoginStateListener(context, logoutInitiator, loginState);

        devicePowerMode = new DevicePowerMode(context);

        logoutPreventionMonitor = new LogoutPreventionMonitor(context);

        cardReaderListener = new CardReaderListener(context, SystemReset.getInstance());

        configureSmartSdk(context);
        deviceInfo = getDeviceInfo();

        // scanner stays null on devices without a scanner, and every later use checks for null.
        scanner = initScanner(application, deviceInfo, devicePowerMode);
    }

    @Override
    public String getDeviceType() {
        // In MF mode the type depends on whether the functions report a scanner: with one it is
        // the full SDK type, without one the printer-only type. Every other app mode gets the
        // lowercase name.
        if (Controller.getInstance().getAppMode() == AppMode.MF) {
            return isMfd() ? "RICOH_SMARTSDK" : "RICOH_SSDK_PRN";
        }

        return "ricoh-smartsdk";
    }

    @Override
    public String getManufacturerName() {
        return deviceInfo.getVendorName();
    }

    @Override
    public String getModelName() {
        return deviceInfo.getModelName();
    }

    @Override
    public synchronized String getSdkVersion() {
         return SDKVersion.getSdkVersion();
    }

    @Override
    public String getSerialNumber() {
        return deviceInfo.getSerialNumber();
    }

    /**
     * Must run after construction. Legacy files are migrated to the HDD home before the lifecycle
     * components start. The login state is initialised and its listeners attached before the login
     * and logout receivers are registered.
     */
    public void initialise() {
        logger.debug("Initializing...");

        SDKVersion.initSdkVersion();

        if (shouldWriteToExternalStorage()) {
            new LegacyFileMigrator(getHomeDirectory()).migrateToExternalStorage(context);
        }
        DeviceLogout.getInstance().onAppStart(context);
        SystemReset.getInstance().onAppStart(context);
        PanelSleep.getInstance().onAppStart(context);
        DeviceOffline.getInstance().onAppStart(context);
        devicePowerMode.onAppStart(context);
        cardReaderListener.register(context);

        initialiseAuthScreenDisplayState(context);
        initialiseDeviceLoggedInState();
        // aaaProvider is already registered as a LoginState listener by the call above, before its
        // own initialisation runs.
        aaaProvider.initialise(context);

        registerLoginBroadcastReceiver(context);
        registerLogoutBroadcastReceiver(context);
        logoutPreventionMonitor.startMonitoring();

        context.startService(new Intent(context, AlivePollingService.class));

        new SystemResetReceiver(context, progressOverlay).register();
        registerRemoteConfigurationReceiver();

        logger.debug("Initialized");
    }

    /**
     * Returns null when the device info reports no scanner. Otherwise the new scanner gets its
     * onAppStart call before it is returned.
     */
    private static ScannerImpl initScanner(RicohApplication application, DeviceInfo deviceInfo, DevicePowerMode devicePowerMode) {
        ScannerImpl scanner = null;
        if (deviceInfo.hasScanner()) {
            scanner = new ScannerImpl(application.getApplicationContext(), devicePowerMode, ScanService.getService());
            scanner.onAppStart(application);
        }

        return scanner;
    }

    private void registerRemoteConfigurationReceiver() {
        IntentFilter filterToReceiveConfigChangedWebAppCalls = new IntentFilter("com.brarorex.ricoh.remote.config.req.CONFIG_CHANGED");
        context.registerReceiver(new RemoteConfigurationReceiver(devicePowerMode), filterToReceiveConfigChangedWebAppCalls);
    }

    /**
     * Reads the cache under the home directory first and queries the device only on a cache miss.
     * If the query returns null, a default DeviceInfo is used and nothing is cached, so the next
     * start queries the device again. A successful result is cached, with hasScanner true whenever
     * the response has a scanner section.
     */
    private DeviceInfo getDeviceInfo() {
        DeviceInfoCache deviceInfoCache = new DeviceInfoCache(getHomeDirectory());
        DeviceInfo deviceInfo = deviceInfoCache.load();

        if (deviceInfo == null) {
            GetDeviceInfoResponseBody responseBody = new DeviceInfoRetriever().retrieve();

            if (responseBody == null) {
                deviceInfo = new DeviceInfo();
            }
            else {
                deviceInfo = new DeviceInfo(responseBody.getDeviceDescription().getVendorName(),
                        responseBody.getDeviceDescription().getModelName(),
                        responseBody.getDeviceDescription().getSerialNumber(),
                        responseBody.getScanner() != null);
                // Only write to the cache if we got a device info object back from the MFD
                deviceInfoCache.save(deviceInfo);
            }
        }

        logger.debug("Device info: {}", deviceInfo);
        return deviceInfo;
    }

    @Override
    public Platform.LockResult lockDevice() {
        if (isDeviceLocked()) {
            logger.debug("Ignoring lock - already locked");

            onDeviceLocked(context);
            return Platform.LockResult.createSuccessResult();
        }

        if (logoutPreventionMonitor.isLogoutPrevented()) {
            logger.debug("DeviceLogout is currently prevented, not attempting a lock");
            return Platform.LockResult.createFailedResultWithCallback(logoutPreventionMonitor::clear);
        }

        logger.debug("Locking device");
        return logoutInitiator.logout();
    }

    @Override
    public boolean isDeviceLocked() {
        return !loginState.isLoggedIn();
    }

    @Override
    public void unlockDevice() {
        String username = ClientGlobal.getInstance().getLoggedInUserName();

        if (isDeviceLocked()) {
            logger.debug("Unlocking device for user {}", Redact.redactEmail(username));

            devicePowerMode.wake();
            String password = generatePassword();
            loginInitiator.initiate(username, password);
        } else {
            logger.debug("Attempted to unlock device for user {} but device is already unlocked", Redact.redactEmail(username));

            onDeviceUnlocked(context);
            TrackingController.getInstance().completeUnlock();
        }
    }

    private String generatePassword() {
        // Each call builds a new 50-character password from ASCII letters and digits using
        // SecureRandom.
        return RandomStringUtils.random(50, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Sends the device to its home launcher as a new task, kept out of recents and with the task
     * reset if needed.
     */
    public static void goToDeviceHomeScreen(Context context) {
        Intent startHomescreenIntent = new Intent(Intent.ACTION_MAIN);
        startHomescreenIntent.addCategory(Intent.CATEGORY_HOME);
        startHomescreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startHomescreenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startHomescreenIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(startHomescreenIntent);
    }

    /**
     * Clears the print permissions granted to the user once the device is locked.
     */
    public static void onDeviceLocked(Context context) {
        UserPermissionsNotifier.clearUserPrintPermissions(context);
    }

    /**
     * After an unlock the device home screen is shown, except in integrated scanning mode, where
     * the controller is asked to keep this app in the foreground instead.
     */
    public static void onDeviceUnlocked(Context context) {
        if (shouldDeviceHomeScreenDisplayAfterUnlock()) {
            goToDeviceHomeScreen(context);
        } else {
            Controller.getInstance().foregroundRequired();
        }
    }

    private static boolean shouldDeviceHomeScreenDisplayAfterUnlock() {
        return !TrackingController.getInstance().isInIntegratedScanningMode();
    }

    @Override
    public void beginDeviceMonitoring() {
        EventTracker.getInstance().beginDeviceMonitoring();
        zeroStopped.set(false);
    }

    @Override
    public JobDetails endDeviceMonitoring() {
        return EventTracker.getInstance().endDeviceMonitoring();
    }

    @Override
    public boolean isJobInProgress() {
        return EventTracker.getInstance().isJobInProgress();
    }

    @Override
    public void zeroStopNativeJob(JobType completedJobType) {
        if (zeroStopped.compareAndSet(false, true)) {
            // Ensure that the next time the device displays the login screen, it is PaperCut's.
            Controller.getInstance().foregroundRequired();

            if (JobType.COPY.equals(completedJobType) || JobType.PRINT.equals(completedJobType)) {
                // Effectively zero-stop
                logger.debug("Attempting to zero stop by clearing user permissions");
                UserPermissionsNotifier.clearUserCopyPrintPermissions(context);
            } else {
                logger.debug("Logging out the user at the end of the job");
                Thread zeroStopThread = new Thread() {
                    @Override
                    public void run() {
                        Controller.getInstance().logoutUser();
                    }
                };
                zeroStopThread.start();
            }
        } else {
            logger.debug("Native job already zero-stopped");
        }
    }

    @Override
    public JobDetails getIncompleteJob() {
        // Returns whatever job JobPersister has stored; completeJob deletes it.
        return JobPersister.read();
    }

    @Override
    public void completeJob() {
        JobPersister.delete();
    }

    @Override
    public void setJobListener(JobListener jobListener) {
        EventTracker.getInstance().setJobListener(jobListener);
    }

    @Override
    public void onCachedConfigLoaded() {
        // Applies the function-priority setting once the cached config is loaded;
        // onServerConnected applies it again after the server config arrives.
        FunctionPriorityCompatibility locker = new FunctionPriorityCompatibility();
        locker.set(context);
    }

    @Override
    public void onServerConnected() {
        logger.debug("Server connected");

        FunctionPriorityCompatibility locker = new FunctionPriorityCompatibility();
        locker.set(context);

        initialisePanelState();

        if (scanner != null) {
            scanner.onServerConfigApplied();
        }
    }

    @Override
    public NetworkConnectionState getNetworkConnectionState() {
        String hostname = "";
        String ipv4Address = "";
        String ipv6Address = "";
        String macAddress = "";

        if (SDKVersion.satisfiesSmartSdkVersion(2, 31)) {
            logger.debug("Retrieving device network info");
            try {
                DeviceProperty deviceProperty = new DeviceProperty();
                Request request = new Request();
                GetNetworkResponseBody networkResponse = (GetNetworkResponseBody) deviceProperty.getNetwork(request).getBody();

                hostname = networkResponse.getHostName();
                ipv4Address = networkResponse.getIpv4().getAddress();

                String dhcpIpv6Address = networkResponse.getIpv6().getDhcpv6Address();
                // The unspecified address "::" is reported as no IPv6 address.
                if ("::".equals(dhcpIpv6Address)) {
                    // Not a valid address
                    dhcpIpv6Address = "";
                }

                ipv6Address = dhcpIpv6Address;
                macAddress = networkResponse.getMacAddress();

            } catch (Exception ex) {
                if (ex instanceof InvalidResponseException &&
                        ((InvalidResponseException) ex).getStatusCode() == 403) {
                    logger.error("Unable to retrieve device network info. Upgrading the MFD's network firmware to 16.37 or above may resolve this issue.", ex);
                } else {
                    logger.error("Unable to retrieve device network info", ex);
                }
            }
        } else {
            logger.debug("Retrieving device network info not supported on this firmware");
        }

        logger.debug("hostname={}, ipv4Address={}, ipv6Address={}, macAddress={}", hostname, ipv4Address, ipv6Address, macAddress);
        return new RicohNetwork(context, ipv4Address, ipv6Address, hostname, macAddress);
    }

    @Override
    public DeviceSpecificConfig createDeviceSpecificConfig() {
        // Builds the device-specific config with its key prefix and the lazily created functions.
        return new RicohDeviceSpecificConfig("ext-device.ricoh.", getFunctions());
    }

    @Override
    public boolean isUserAdmin() {
        return loginState.isAdmin();
    }

    @Override
    public boolean isDeviceDisplayingLogout() {
        return !isDeviceLocked();
    }

    @Override
    public Scanner getScanner() {
        return scanner;
    }

    /**
     * One of the four conditions is enough. For example, a restricted auth screen still returns
     * true while a user is logged in or a restart is under way.
     */
    public boolean isSafeToBringToForeground() {
        boolean safeRightNow = !authScreenDisplayState.isRestricted();
        boolean userLoggedIn = loginState.isLoggedIn();
        boolean unlockInProgress = TrackingController.getInstance().isUnlockInProgress();
        boolean restartInProgress = Controller.getInstance().isRestarting();

        boolean safeToForeground = userLoggedIn || safeRightNow || unlockInProgress || restartInProgress;

        logger.debug("isSafeToBringToForeground safe={}, loggedIn={}, unlockInProgress={}, restartInProgress={}",
                safeRightNow, userLoggedIn, unlockInProgress, restartInProgress);

        return safeToForeground;
    }

    @Override
    public synchronized PlatformFunctions getFunctions() {
        if (platformFunctions == null) {
            platformFunctions = new PlatformFunctionsImpl(scanner != null);
        }

        return platformFunctions;
    }

    @Override
    public Map<String, Object> getCapabilities() {
        IntegratedScanCapabilitiesImpl scanCapabilities = null;

        if (scanner != null && ScanServiceInitializer.initialize(devicePowerMode)) {
            scanCapabilities = new IntegratedScanCapabilitiesImpl();
        }

        return IntegratedScanCapabilitiesBuilder.build(scanCapabilities);
    }

    @Override
    public String getCustomLogoPath() {
        return CUSTOM_LOGO_PATH;
    }

    @Override
    public String getNamePrefix() {
        return "ricoh";
    }

    @Override
    public String getVersion() {
        return "3.2.14";
    }

    @Override
    public String getHomeDirectory() {
        if (shouldWriteToExternalStorage()) {
            return getHddHomeDir(context);
        } else {
            return context.getFilesDir().getAbsolutePath();
        }
    }

    public static String getHddHomeDir(Context context) {
        return "/mnt/hdd" + "/" + context.getPackageName();
    }

    @Override
    public void onAuthScreenDisplayStateUpdate(boolean restricted) {
        Controller.getInstance().safeToBringToForegroundUpdated();
    }

    @Override
    public void writeSensitiveData(String data, String location) throws IOException {
        // Writes the data encrypted to a file under the home directory.
        Encryption.encryptFile(data, new File(getHomeDirectory(), location), context);
    }

    @Override
    public String readSensitiveData(String location) throws IOException {
        File file = new File(getHomeDirectory(), location);
        if (!file.exists()) {
            return null;
        }

        return Encryption.decryptFile(file, context);
    }

    private boolean isMfd() {
        // True only when a scanner was created, since getFunctions builds its scanner flag from
        // scanner != null.
        return getFunctions().hasScanner();
    }

    /**
     * Synchronized because it assigns static fields on the SDK application class that later SDK
     * calls share.
     */
    private static synchronized void configureSmartSdk(Context mApplicationContext) {
        setRicohLogger();
        SmartSDKApplication.mApplicationContext = mApplicationContext;
        SmartSDKApplication.mProductId = Integer.toString(1711276062);
    }

    private static void setRicohLogger() {
        // Routes SDK log output to SLF4J under the SDK's tag. "debug" and "error" keep their
        // level, and any other level string is logged as info.
        jp.co.velralio.ssdk.wrapper.log.Logger.setRecorder((level, tag, message) -> {
            org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
            switch (level) {
                case "debug":
                    logger.debug(message);
                    break;
                case "error":
                    logger.error(message);
                    break;
                default:
                    logger.info(message);
                    break;
            }
        });
    }

    private boolean shouldWriteToExternalStorage() {
        return true;
    }

    private void initialiseAuthScreenDisplayState(Context context) {
        authScreenDisplayState.initialise(context);
        authScreenDisplayState.registerListener(this);
    }

    private void initialiseDeviceLoggedInState() {
        // The scanner, when present, is registered before the device-initiated login listener and
        // aaaProvider, so it is first in registration order.
        loginState.initialise(context);

        if (scanner != null) {
            loginState.registerListener(scanner);
        }

        loginState.registerListener(deviceInitiatedLoginStateListener);
        loginState.registerListener(aaaProvider);
    }

    private void registerLogoutBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_RES_LOGOUT");
        // Logout responses are delivered to logoutInitiator only when the sender holds
        // AUTH_EVENT_PERMISSION.
        context.registerReceiver(logoutInitiator, filter, PlatformImpl.AUTH_EVENT_PERMISSION, null);
    }

    private void registerLoginBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_RES_LOGIN");
        // Login responses go to loginInitiator under the same permission rule.
        context.registerReceiver(loginInitiator, filter, PlatformImpl.AUTH_EVENT_PERMISSION, null);
    }

    private void initialisePanelState() {
        // Panel sleep is prevented for the card-reader reason only when swipe-card auth is enabled
        // and a config exists that forbids sleep. In every other case, including a null config,
        // sleep is allowed again.
        RicohDeviceSpecificConfig deviceSpecificConfig = (RicohDeviceSpecificConfig) Controller.getInstance().getDeviceSpecificConfig();
        if (SystemConfig.getInstance().isSwipeCardAuthEnabled() &&
                (deviceSpecificConfig != null && !deviceSpecificConfig.isCardReaderAllowSleep())) {

            PanelSleep.getInstance().prevent(context, "card-reader");
        } else {
            PanelSleep.getInstance().allow(context, "card-reader");
        }
    }
}
