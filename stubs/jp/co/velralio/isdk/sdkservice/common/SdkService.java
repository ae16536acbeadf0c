// Stand-in of the printer SDK: the device's SDK service, holding the device's state in memory and answering the app's broadcasts from it.
package jp.co.velralio.isdk.sdkservice.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;
import jp.co.velralio.ssdk.wrapper.log.Logger;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.JobInfo;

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

        /** idle, processing, stopped or maintenance. */
        public volatile String copyStatus = "idle";
        public final List<String> copyStatusReasons = new CopyOnWriteArrayList<>();
        public volatile String faxStatus = "idle";
        public final List<String> faxStatusReasons = new CopyOnWriteArrayList<>();
        public final List<JobInfo> printJobs = new CopyOnWriteArrayList<>();

        /** Card types registered with the card reader; empty until an app registers. */
        public final List<String> cardTypes = new CopyOnWriteArrayList<>();
    }

    private static volatile Device device = new Device();

    private SdkService() {
    }

    public static Device getDevice() {
        return device;
    }

    /** Starts the service with the given device state; its receivers are registered on the context. */
    public static synchronized void start(Context appContext, Device state) {
        device = state;
        register(appContext, null,
                AUTH_UI + "GET_AUTH_SERVICE_STATE", AUTH_UI + "GET_RESTRICT_DISP_AUTH_SCREEN_STATUS",
                AUTH + "LOCK_LOGOUT", AUTH + "UNLOCK_LOGOUT", OFFLINE + "LOCK_OFFLINE", OFFLINE + "UNLOCK_OFFLINE",
                PANEL + "LOCK_PANEL_STATE", PANEL + "UNLOCK_PANEL_STATE", POWER + "CONTROLLER_STATE_REQUEST",
                HDD + "GET_CTL_HDD_AVAILABILITY", "jp.co.velralio.isdk.sdkservice.system.setting.SET_PRIORITY_APP_COMPATIBILITY_MODE");
        register(appContext, APP_CMD_PERMISSION,
                SYSTEM + "LOCK_SYSTEM_RESET", SYSTEM + "UNLOCK_SYSTEM_RESET", HDD + "POWER_ON_HDD");
        register(appContext, CUSTOM_AUTH_CMD_PERMISSION, "jp.co.velralio.isdk.sdkservice.auth.custom.NOTIFY_CUSTOM_AUTH_READY");
        register(appContext, CUSTOM_TRACKING_CMD_PERMISSION,
                EXT_LIMIT + "SET_USER_PERMISSIONS", EXT_LIMIT + "SET_PERMISSIONS_READY");
    }

    /** One receiver per action, so that broadcasts of different actions never share a pending result. */
    private static void register(Context appContext, String permission, String... actions) {
        for (String action : actions) {
            appContext.registerReceiver(new Receiver(), new IntentFilter(action), permission, null);
        }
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
