// Stand-in of the printer SDK: the device's SDK service, holding the device's state in memory and answering the app's broadcasts from it.
package jp.co.velralio.isdk.sdkservice.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;
import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;
import jp.co.velralio.ssdk.wrapper.log.Logger;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.JobInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkService {
    public static final String APP_EVENT_PERMISSION = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION";
    public static final String APP_CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION";
    public static final String CUSTOM_UI_EVENT_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_UI_EVENT_PERMISSION";
    public static final String CUSTOM_AUTH_CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_AUTH_CMD_PERMISSION";
    public static final String CUSTOM_LOGIC_CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_LOGIC_CMD_PERMISSION";
    public static final String CUSTOM_TRACKING_CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_TRACKING_CMD_PERMISSION";

    // Actions the app receives through its manifest without naming them in code.
    public static final String GET_CUSTOM_AUTH_TYPE = "jp.co.velralio.isdk.sdkservice.auth.custom.GET_CUSTOM_AUTH_TYPE";
    public static final String SYS_NOTIFY_AUTH_BUTTON = "jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_BUTTON";
    public static final String SYS_NOTIFY_DETECTION_EVENT = "jp.co.velralio.isdk.sdkservice.auth.custom.tracking.SYS_NOTIFY_DETECTION_EVENT";

    private static final String AUTH_UI = "jp.co.velralio.isdk.sdkservice.auth.custom.ui.";
    private static final String AUTH = "jp.co.velralio.isdk.sdkservice.auth.";
    private static final String OFFLINE = "jp.co.velralio.isdk.sdkservice.system.OfflineManager.";
    private static final String PANEL = "jp.co.velralio.isdk.sdkservice.panel.";
    private static final String SYSTEM = "jp.co.velralio.isdk.sdkservice.system.SystemManager.";
    private static final String POWER = "jp.co.velralio.isdk.sdkservice.system.PowerMode.";
    private static final String HDD = "jp.co.velralio.isdk.sdkservice.system.Hdd.";
    private static final String EXT_LIMIT = "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.";
    private static final String AUTH_LOGIC = "jp.co.velralio.isdk.sdkservice.auth.custom.logic.";
    private static final String SERVER = "jp.co.velralio.isdk.sdkservice.server.";
    // Spoken between the app and its remote configuration web app.
    private static final String REMOTE_CONFIG_REQ = "com.brarorex.ricoh.remote.config.req.CONFIG_CHANGED";
    private static final String REMOTE_CONFIG_RES = "com.brarorex.ricoh.remote.config.res.CONFIG_CHANGED";

    /** The state of the device. Tests may change it before and while the app runs. */
    public static class Device {
        public volatile boolean hddInstalled = true;
        public volatile boolean hddPoweredOn;
        /** login, logout, login_operating or logout_operating. */
        public volatile String authState = "logout";
        public volatile boolean machineAdmin;
        public volatile boolean authScreenRestricted;
        /** 0-3 awake, 4 and above engine off. */
        public volatile int powerMode;
        /** Lock name (LOGOUT, OFFLINE, PANEL_STATE, SYSTEM_RESET) to the packages holding it. */
        public final Map<String, Set<String>> locks = new ConcurrentHashMap<>();
        public volatile List<Subject> userPermissions = new ArrayList<>();
        public final Set<String> permissionsReady = ConcurrentHashMap.newKeySet();
        public final Set<String> customAuthReady = ConcurrentHashMap.newKeySet();
        public final Map<String, Boolean> priorityAppCompatibility = new ConcurrentHashMap<>();

        public volatile String vendorName = "Velralio";
        public volatile String modelName = "MFP 4000";
        public volatile String serialNumber = "V4000000001";
        public volatile boolean hasScanner = true;
        public volatile boolean hasFax = true;
        public volatile String hostName = "mfp-4000";
        public volatile String ipv4Address = "192.0.2.40";
        public volatile String ipv6Address = "::";
        public volatile String macAddress = "00:00:5e:00:53:40";
        public volatile String smartSdkVersion = "3.10";
        /** The Android ID the device gives the app (its encrypted files are keyed by it). */
        public volatile String androidId = "5e1f00c0ffee0001";

        /** idle, processing, stopped or maintenance. */
        public volatile String copyStatus = "idle";
        public final List<String> copyStatusReasons = new CopyOnWriteArrayList<>();
        public volatile String faxStatus = "idle";
        public final List<String> faxStatusReasons = new CopyOnWriteArrayList<>();
        public final List<JobInfo> printJobs = new CopyOnWriteArrayList<>();

        /** Card types registered with the card reader; empty until an app registers. */
        public final List<String> cardTypes = new CopyOnWriteArrayList<>();

        /** 0 on, 1 display off, 2 asleep. */
        public volatile int panelState;
        /** Names of the web apps installed on the device. */
        public final List<String> webApps = new CopyOnWriteArrayList<>();
        /** Install requests still to be answered as busy. */
        public volatile int webAppInstallsBusy;
        /** The external auth answers received, by request id. */
        public final Map<String, Bundle> externalAuthResults = new ConcurrentHashMap<>();
        /** The device name in the app's last answer to the remote configuration web app. */
        public volatile String remoteConfigDeviceName;
        /** The user logged in at the panel by an app, as the device names it in its tracking events. */
        public volatile String userId;
        /** The logged-in user's ID that the app's permission subjects name (the USER_ID of its auth answer). */
        public volatile String loginUserId;
        /** The request id of the login waiting for the app's external auth answer. */
        public volatile String loginRequestId;
        /** The device refuses login requests, or takes them without ever answering. */
        public volatile boolean refusesLogin;
        public volatile boolean holdsLogin;
        /** The extras of the alert dialog an app shows on the panel; null when none shows. */
        public volatile Bundle alertDialog;
    }

    private static volatile Device device = new Device();
    private static volatile Handler scheduler;
    private static final long LOGIN_CHECK_MS = 1000;

    private SdkService() {
    }

    public static Device getDevice() {
        return device;
    }

    /**
     * Starts the service with the given device state; its receivers are registered on the context and
     * run on the service's own thread, as the service runs in its own process on the device.
     */
    public static synchronized void start(Context appContext, Device state) {
        device = state;
        Settings.Secure.putString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID, state.androidId);
        HandlerThread thread = new HandlerThread("SdkService");
        thread.start();
        scheduler = new Handler(thread.getLooper());
        register(appContext, null,
                AUTH_UI + "GET_AUTH_SERVICE_STATE", AUTH_UI + "GET_RESTRICT_DISP_AUTH_SCREEN_STATUS",
                AUTH + "LOCK_LOGOUT", AUTH + "UNLOCK_LOGOUT", OFFLINE + "LOCK_OFFLINE", OFFLINE + "UNLOCK_OFFLINE",
                PANEL + "LOCK_PANEL_STATE", PANEL + "UNLOCK_PANEL_STATE", POWER + "CONTROLLER_STATE_REQUEST",
                HDD + "GET_CTL_HDD_AVAILABILITY", "jp.co.velralio.isdk.sdkservice.system.setting.SET_PRIORITY_APP_COMPATIBILITY_MODE",
                SERVER + "REQ_WEB_APPLICATION_INFO", SERVER + "REQ_INSTALL_WEB_APPLICATION", REMOTE_CONFIG_RES);
        register(appContext, CUSTOM_LOGIC_CMD_PERMISSION, AUTH_LOGIC + "RES_EXTERNAL_AUTH", AUTH_UI + "REQ_LOGIN");
        register(appContext, null, AUTH_UI + "REQ_CANCEL_LOGIN", AUTH_UI + "REQ_LOGOUT");
        register(appContext, null, PANEL + "intent.AlertDialog.DISPLAY_ALERT_DIALOG",
                PANEL + "intent.AlertDialog.UPDATE_ALERT_DIALOG", PANEL + "intent.AlertDialog.HIDE_ALERT_DIALOG");
        register(appContext, APP_CMD_PERMISSION,
                SYSTEM + "LOCK_SYSTEM_RESET", SYSTEM + "UNLOCK_SYSTEM_RESET", HDD + "POWER_ON_HDD");
        register(appContext, CUSTOM_AUTH_CMD_PERMISSION, "jp.co.velralio.isdk.sdkservice.auth.custom.NOTIFY_CUSTOM_AUTH_READY");
        register(appContext, CUSTOM_TRACKING_CMD_PERMISSION,
                EXT_LIMIT + "SET_USER_PERMISSIONS", EXT_LIMIT + "SET_PERMISSIONS_READY");
    }

    /** One receiver per action, so that broadcasts of different actions never share a pending result. */
    private static void register(Context appContext, String permission, String... actions) {
        for (String action : actions) {
            appContext.registerReceiver(new Receiver(), new IntentFilter(action), permission, scheduler);
        }
    }

    /** The auth (login/logout) button on the panel was pressed. */
    public static void pressAuthButton(Context context, String buttonType) {
        Intent intent = new Intent(SYS_NOTIFY_AUTH_BUTTON);
        intent.putExtra("BUTTON_TYPE", buttonType);
        context.sendBroadcast(intent);
    }

    /** The panel turns on, its display off, or it falls asleep; it stays on while an app holds the panel lock. */
    public static boolean changePanelState(Context context, int panelState) {
        handleSent();
        if (panelState != 0 && isLocked("PANEL_STATE")) {
            return false;
        }
        device.panelState = panelState;
        Intent intent = new Intent(PANEL + "PANEL_STATE_RESULT");
        intent.putExtra("PANEL_STATE", panelState);
        context.sendBroadcast(intent);
        return true;
    }

    /** The device enters a power mode (4 and above: engine off). */
    public static void changePowerMode(Context context, int powerMode) {
        device.powerMode = powerMode;
        Intent intent = new Intent(POWER + "POWER_MODE_RESULT");
        intent.putExtra("POWER_MODE", powerMode);
        context.sendBroadcast(intent, APP_EVENT_PERMISSION);
    }

    /** The system reset timer ran out; it does not run while an app holds the system reset lock. */
    public static boolean resetSystem(Context context) {
        handleSent();
        if (isLocked("SYSTEM_RESET")) {
            return false;
        }
        context.sendBroadcast(new Intent(SYSTEM + "SYSTEM_RESET_INFO"), APP_EVENT_PERMISSION);
        return true;
    }

    /** A job arrived that the device needs a user for: application print or other (fax), term type local for the panel. */
    public static void requestExternalAuth(Context context, String requestId, String application, String termType,
            String userId, String password) {
        Intent intent = new Intent(AUTH_LOGIC + "SYS_REQ_EXTERNAL_AUTH");
        intent.putExtra("REQUEST_ID", requestId);
        intent.putExtra("SUPPLICANT_REQUEST_APPLICATION", application);
        intent.putExtra("SUPPLICANT_TERM_TYPE", termType);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("PASSWORD", password);
        context.sendBroadcast(intent);
    }

    /** The device's tracking asks the apps for their user's permissions. */
    public static void requestPermissions(Context context) {
        context.sendBroadcast(new Intent(EXT_LIMIT + "SET_PERMISSIONS_REQUEST"));
    }

    /** The panel finished booting. */
    public static void bootPanel(Context context) {
        context.sendBroadcast(new Intent(SYSTEM + "NOTIFY_PANEL_BOOTED"));
    }

    /** The remote configuration web app sends a new server address and device name to the app. */
    public static void changeRemoteConfig(Context context, String host, int port, String deviceName, String fingerprint) {
        Intent intent = new Intent(REMOTE_CONFIG_REQ);
        intent.putExtra("serverHostName", host);
        intent.putExtra("serverPort", port);
        intent.putExtra("deviceName", deviceName);
        intent.putExtra("trustedServerFingerprint", fingerprint);
        context.sendBroadcast(intent);
    }

    /**
     * The logged-in user used the device (count type 0 copy, 1 scan, 2 print, 3 fax send): copies and
     * prints are reported one event a printed side, side 2 after side 1 when duplex; a scan or fax send
     * as one event of that many pages. Paper size as the device names it, for example iso_a4. A copy or
     * print that the app's permissions for the user do not allow is refused: no pages are reported.
     */
    public static void reportUse(Context context, int countType, int pages, String paperSize, boolean duplex,
            boolean color) throws JSONException {
        boolean perSide = countType == 0 || countType == 2;
        if (perSide && !permits(countType == 0, paperSize, color)) {
            System.out.println("(the device refused the " + (color ? "colour " : "") + (countType == 0 ? "copy" : "print")
                    + " of " + device.userId + ": no permission)");
            return;
        }
        for (int i = 0; i < (perSide ? pages : 1); i++) {
            JSONObject event = new JSONObject();
            event.put("userID", device.userId);
            event.put("count", perSide ? 1 : pages);
            event.put("colorMode", color ? "full_color" : "monochrome");
            event.put("duplexMode", !duplex ? "simplex" : i % 2 == 0 ? "face1" : "face2");
            event.put("paperSize", paperSize);
            event.put("paperType", "plain");
            event.put("scanSize", paperSize);
            event.put("txCount", 1);
            event.put("txTime", 0);
            event.put("lineType", "g3");
            Intent intent = new Intent(SYS_NOTIFY_DETECTION_EVENT);
            intent.putExtra("DETECTION_EVENT", new DetectionEvent(countType, event));
            context.sendBroadcast(intent);
        }
    }

    /**
     * Whether the permissions the app set for the logged-in user allow a copy or print of that paper
     * and colour (A3, B4, 11x17 and legal are large). With none set for the user, the device allows it.
     */
    private static boolean permits(boolean copy, String paperSize, boolean color) {
        boolean large = paperSize.matches(".*(a3|b4|11x17|ledger|legal).*");
        for (Subject subject : device.userPermissions) {
            if (subject.getUserId() != null && subject.getUserId().equals(device.loginUserId)) {
                if (copy) {
                    return color ? (large ? subject.getCopyFullColorLarge() : subject.getCopyFullColorSmall())
                            : (large ? subject.getCopyBlackLarge() : subject.getCopyBlackSmall());
                }
                return color ? (large ? subject.getPrtFullColorLarge() : subject.getPrtFullColorSmall())
                        : (large ? subject.getPrtBlackLarge() : subject.getPrtBlackSmall());
            }
        }
        return true;
    }

    /** A user logs in on the device's own login screen, as a machine administrator or not. */
    public static void loginOnPanel(Context context, String userId, boolean machineAdmin) {
        device.userId = userId;
        device.loginUserId = userId;
        device.machineAdmin = machineAdmin;
        changeAuthState(context, "login");
    }

    /** The logged-in user logs out on the device, or the device logs them out. */
    public static void logoutOnPanel(Context context) {
        device.userId = null;
        changeAuthState(context, "logout");
    }

    private static void changeAuthState(Context context, String authState) {
        device.authState = authState;
        Intent changed = new Intent(AUTH_UI + "SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED");
        changed.putExtra("STATE", authState);
        changed.putExtra("MACHINE_ADMIN_PERMISSION", device.machineAdmin ? "all" : "none");
        context.sendBroadcast(changed, CUSTOM_UI_EVENT_PERMISSION);
    }

    /** Waits until the service has handled the broadcasts the apps sent it so far. */
    private static void handleSent() {
        CountDownLatch handled = new CountDownLatch(1);
        scheduler.post(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isLocked(String lock) {
        Set<String> holders = device.locks.get(lock);
        return holders != null && !holders.isEmpty();
    }

    private static void login(Context context, Intent intent, Device state) {
        if (state.refusesLogin) {
            Intent refused = new Intent(AUTH_UI + "SYS_RES_LOGIN");
            refused.putExtra("RESULT", false);
            context.sendBroadcast(refused, CUSTOM_UI_EVENT_PERMISSION);
            return;
        }
        if (state.holdsLogin) {
            return;
        }
        state.loginRequestId = "login-" + System.nanoTime();
        requestExternalAuth(context, state.loginRequestId, "other", "local",
                intent.getStringExtra("USER_ID"), intent.getStringExtra("PASSWORD"));
    }

    private static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = intent.getStringExtra("PACKAGE_NAME");
            Logger.log("debug", "SdkService", "received " + action);
            Device state = device;
            Bundle result = new Bundle();
            switch (action) {
                case AUTH_UI + "GET_AUTH_SERVICE_STATE":
                    result.putString("STATE", state.authState);
                    result.putString("MACHINE_ADMIN_PERMISSION", state.machineAdmin ? "all" : "none");
                    break;
                case AUTH_UI + "GET_RESTRICT_DISP_AUTH_SCREEN_STATUS":
                    result.putBoolean("RESTRICT", state.authScreenRestricted);
                    break;
                case AUTH + "LOCK_LOGOUT":
                case OFFLINE + "LOCK_OFFLINE":
                case PANEL + "LOCK_PANEL_STATE":
                case SYSTEM + "LOCK_SYSTEM_RESET":
                    state.locks.computeIfAbsent(lockName(action), k -> ConcurrentHashMap.newKeySet()).add(packageName);
                    result.putBoolean("RESULT", true);
                    if (action.startsWith(SYSTEM)) {
                        Intent lockResult = new Intent(SYSTEM + "LOCK_SYSTEM_RESET_RESULT");
                        lockResult.putExtra("RESULT", 0);
                        context.sendBroadcast(lockResult, APP_EVENT_PERMISSION);
                    }
                    break;
                case AUTH + "UNLOCK_LOGOUT":
                case OFFLINE + "UNLOCK_OFFLINE":
                case PANEL + "UNLOCK_PANEL_STATE":
                case SYSTEM + "UNLOCK_SYSTEM_RESET":
                    Set<String> holders = state.locks.get(lockName(action));
                    if (holders != null) {
                        holders.remove(packageName);
                    }
                    result.putBoolean("RESULT", true);
                    break;
                case POWER + "CONTROLLER_STATE_REQUEST":
                    // STATE 0 recovers from fusing-unit-off, which wakes the device.
                    if (intent.getIntExtra("STATE", -1) == 0) {
                        state.powerMode = 0;
                    }
                    result.putBoolean("RESULT", true);
                    Intent powerMode = new Intent(POWER + "POWER_MODE_RESULT");
                    powerMode.putExtra("POWER_MODE", state.powerMode);
                    context.sendBroadcast(powerMode, APP_EVENT_PERMISSION);
                    break;
                case HDD + "POWER_ON_HDD":
                    state.hddPoweredOn = state.hddInstalled;
                    break;
                case HDD + "GET_CTL_HDD_AVAILABILITY":
                    Intent availability = new Intent(HDD + "CTL_HDD_AVAILABILITY");
                    availability.putExtra("HDD_AVAILABLE", state.hddInstalled && state.hddPoweredOn);
                    context.sendBroadcast(availability, APP_EVENT_PERMISSION);
                    break;
                case "jp.co.velralio.isdk.sdkservice.system.setting.SET_PRIORITY_APP_COMPATIBILITY_MODE":
                    state.priorityAppCompatibility.put(packageName, intent.getIntExtra("ENABLE", 0) == 1);
                    break;
                case "jp.co.velralio.isdk.sdkservice.auth.custom.NOTIFY_CUSTOM_AUTH_READY":
                    state.customAuthReady.add(packageName);
                    break;
                case EXT_LIMIT + "SET_USER_PERMISSIONS":
                    @SuppressWarnings("unchecked")
                    List<Subject> subjects = (List<Subject>) intent.getSerializableExtra("SUBJECT_LIST");
                    state.userPermissions = subjects == null ? new ArrayList<>() : new ArrayList<>(subjects);
                    result.putBoolean("RESULT", subjects != null);
                    break;
                case EXT_LIMIT + "SET_PERMISSIONS_READY":
                    state.permissionsReady.add(intent.getStringExtra("APP_NAME"));
                    result.putBoolean("RESULT", true);
                    break;
                case SERVER + "REQ_WEB_APPLICATION_INFO":
                    Intent info = new Intent(SERVER + "SYS_RES_WEB_APPLICATION_INFO");
                    info.putExtra("PACKAGE_NAME", packageName);
                    info.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
                    info.putExtra("WEB_APP_NAMES", new ArrayList<>(state.webApps));
                    context.sendBroadcast(info);
                    break;
                case SERVER + "REQ_INSTALL_WEB_APPLICATION":
                    // 0 installed, 2 already installed, 3 busy.
                    String webApp = intent.getStringExtra("WEB_APP_NAME");
                    int error = state.webAppInstallsBusy > 0 ? 3 : state.webApps.contains(webApp) ? 2 : 0;
                    if (error == 3) {
                        state.webAppInstallsBusy--;
                    } else if (error == 0) {
                        state.webApps.add(webApp);
                    }
                    Intent installed = new Intent(SERVER + "SYS_RES_INSTALL_WEB_APPLICATION");
                    installed.putExtra("PACKAGE_NAME", packageName);
                    installed.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
                    installed.putExtra("ERROR_CODE", error);
                    installed.putExtra("RESULT", error == 0);
                    context.sendBroadcast(installed);
                    break;
                case REMOTE_CONFIG_RES:
                    state.remoteConfigDeviceName = intent.getStringExtra("REGISTERED_DEVICE_NAME");
                    break;
                case AUTH_LOGIC + "RES_EXTERNAL_AUTH":
                    state.externalAuthResults.put(String.valueOf(intent.getStringExtra("REQUEST_ID")), intent.getExtras());
                    // The answer to a login's auth request logs the user in, or refuses the login.
                    if (state.loginRequestId != null && state.loginRequestId.equals(intent.getStringExtra("REQUEST_ID"))) {
                        state.loginRequestId = null;
                        boolean loggedIn = intent.getBooleanExtra("RESULT", false);
                        if (loggedIn) {
                            state.userId = intent.getStringExtra("USER_NAME");
                            state.loginUserId = intent.getStringExtra("USER_ID");
                            state.machineAdmin = false;
                            changeAuthState(context, "login");
                        }
                        Intent loginResult = new Intent(AUTH_UI + "SYS_RES_LOGIN");
                        loginResult.putExtra("RESULT", loggedIn);
                        context.sendBroadcast(loginResult, CUSTOM_UI_EVENT_PERMISSION);
                    }
                    break;
                case AUTH_UI + "REQ_LOGIN":
                    // The device takes a moment (of real time) to check a login, as a real one
                    // does: its answer comes after the app's progress overlay has shown.
                    CompletableFuture.runAsync(() -> scheduler.post(() -> login(context, intent, state)),
                            CompletableFuture.delayedExecutor(LOGIN_CHECK_MS, TimeUnit.MILLISECONDS));
                    break;
                case PANEL + "intent.AlertDialog.DISPLAY_ALERT_DIALOG":
                case PANEL + "intent.AlertDialog.UPDATE_ALERT_DIALOG":
                    state.alertDialog = intent.getExtras();
                    break;
                case PANEL + "intent.AlertDialog.HIDE_ALERT_DIALOG":
                    state.alertDialog = null;
                    break;
                case AUTH_UI + "REQ_CANCEL_LOGIN":
                    state.loginRequestId = null;
                    break;
                case AUTH_UI + "REQ_LOGOUT":
                    // The device stays logged in while an app holds the logout lock.
                    boolean loggedOut = !isLocked("LOGOUT");
                    if (loggedOut) {
                        state.userId = null;
                        changeAuthState(context, "logout");
                    }
                    Intent logoutResult = new Intent(AUTH_UI + "SYS_RES_LOGOUT");
                    logoutResult.putExtra("RESULT", loggedOut);
                    context.sendBroadcast(logoutResult, CUSTOM_UI_EVENT_PERMISSION);
                    break;
                default:
                    break;
            }
            if (isOrderedBroadcast() && !result.isEmpty()) {
                setResultExtras(result);
            }
        }

        private static String lockName(String action) {
            String name = action.substring(action.lastIndexOf('.') + 1);
            return name.substring(name.indexOf("LOCK_") + "LOCK_".length());
        }
    }
}
