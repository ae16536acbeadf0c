/*
 * Handles a broadcast asking to change the server connection. On a pool thread it wakes the device
 * and reads host, port, device name and fingerprint from the intent extras. It saves them to the
 * shared ConnectionConfig singleton and restarts the Controller. Only after the restart call
 * returns does it broadcast a reply carrying the device name that was applied. Broadcasts with any
 * other action are only logged.
 */
package com.brarorex.ricoh.ssdk.webapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.ricoh.ssdk.DevicePowerMode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConfigurationReceiver extends BroadcastReceiver {

    /**
     * Request and reply actions form a pair: the reply is sent once the request has been applied.
     */
    private static final String ACTION_WEBAPP_REQ_CONFIG_CHANGED = "com.brarorex.ricoh.remote.config.req.CONFIG_CHANGED";
    private static final String ACTION_WEBAPP_RES_CONFIG_CHANGED = "com.brarorex.ricoh.remote.config.res.CONFIG_CHANGED";

    /**
     * Extra key under which the reply carries the applied device name.
     */
    private static final String REGISTERED_DEVICE_NAME = "REGISTERED_DEVICE_NAME";

    private final Logger logger = LoggerFactory.getLogger(RemoteConfigurationReceiver.class);

    private final DevicePowerMode devicePowerMode;

    public RemoteConfigurationReceiver(DevicePowerMode devicePowerMode) {
        this.devicePowerMode = devicePowerMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("::onReceive {}", intent.getAction());
        if (ACTION_WEBAPP_REQ_CONFIG_CHANGED.equals(intent.getAction())) {
            // onReceive runs on the main thread by default, so waking, saving and restarting are
            // moved to the shared AsyncTask pool. The captured context is used later, from that
            // thread, to send the reply.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                String serverId = configureConnection(intent);

                Intent retIntent = new Intent();
                retIntent.setAction(ACTION_WEBAPP_RES_CONFIG_CHANGED);
                retIntent.putExtra(REGISTERED_DEVICE_NAME, serverId);

                logger.debug("::sendBroadcast {}", retIntent.getAction());
                context.sendBroadcast(retIntent);
            });
        }
    }

    private String configureConnection(Intent intent) {
        devicePowerMode.wake();

        String serverAddress = getIntentExtras(intent).getString("serverHostName");
        // Bundle.getInt returns 0 for a missing port, and that 0 is saved as is.
        int serverPort = getIntentExtras(intent).getInt("serverPort");
        String deviceName = getDeviceName(intent);
        String serverFingerPrint = getIntentExtras(intent).getString("trustedServerFingerprint");
        applyNewConnectionConfig(serverAddress, serverPort, deviceName, serverFingerPrint);
        logger.debug("Restarting app to use updated connection configuration");
        // The restart comes after save(), and the log line above states its aim is to pick up the
        // updated configuration.
        Controller.getInstance().restart();
        return deviceName;
    }

    /**
     * Falls back in order: the deviceName extra, then the name already stored in ConnectionConfig,
     * then the Controller default. For example, an empty extra with a stored name "Printer1"
     * yields "Printer1".
     */
    private String getDeviceName(Intent intent) {
        String deviceName = getIntentExtras(intent).getString("deviceName");
        ConnectionConfig connectionConfig = ConnectionConfig.getInstance();
        if (StringUtils.isEmpty(deviceName)) {
            if (connectionConfig.hasDeviceName()) {
                deviceName = connectionConfig.getDeviceName();
            } else {
                deviceName = Controller.getInstance().getDefaultDeviceName();
            }
        }
        return deviceName;
    }

    /**
     * Null host and name are stored as empty strings, and the port is always overwritten. The
     * fingerprint is written only when one is given, so a previously stored fingerprint stays.
     */
    private void applyNewConnectionConfig(String ipAddress, int serverPort, String deviceName, String serverFingerPrint) {
        logger.debug("Updating connection configuration ipAddress = {},  deviceName = {},  serverPort = {},  serverFingerPrint = {}", ipAddress, deviceName, serverPort, serverFingerPrint);
        ConnectionConfig config = ConnectionConfig.getInstance();
        config.setDeviceName(StringUtils.defaultIfEmpty(deviceName, ""));
        config.setServerHostname(StringUtils.defaultIfEmpty(ipAddress, ""));
        config.setServerPort(serverPort);
        if (!StringUtils.isEmpty(serverFingerPrint)) {
            config.setTrustedServerFingerprint(serverFingerPrint);
        }
        logger.debug("saving config data");
        config.save();
    }

    /**
     * Returning Bundle.EMPTY instead of null lets callers read extras without null checks. Lookups
     * on it give null for strings and 0 for ints.
     */
    private Bundle getIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return extras;
        }

        return Bundle.EMPTY;
    }

}
