/*
 * Singleton holding the connection settings: device name, server host and port, SSL protocol name
 * and trusted server fingerprint. loadConfig reads the persisted table and copies only entries
 * that are present and non-blank, so missing entries keep the defaults of empty strings, port 9192
 * and "TLS". save writes all five values back. Every accessor locks the instance, so a save sees
 * one consistent set of values.
 */
package com.brarorex.device.init;

import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ConnectionConfig extends BaseConfig {

    private static final String DEVICE_NAME_CONFIG_KEY = "deviceName";
    private static final String SERVER_HOSTNAME_CONFIG_KEY = "serverHostName";
    private static final String SERVER_PORT_CONFIG_KEY = "serverPort";
    private static final String SSL_PROTOCOL_KEY = "sslProtocol";
    private static final String TRUSTED_SERVER_FINGERPRINT = "trustedServerFingerprint";
    /**
     * Used until a stored port is loaded or setServerPort is called.
     */
    private static final int DEFAULT_MF_PORT = 9192;
    private static ConnectionConfig instance;
    private String deviceName = "";
    private String serverHostname = "";
    private int serverPort = DEFAULT_MF_PORT;
    // SSL
    private String trustedServerFingerprint = "";
    /**
     * Replaced only by a non-blank stored value in loadConfig, since its setter is private.
     */
    private String sslProtocol = "TLS";

    private ConnectionConfig() {
        super("connection.config");
    }

    public static synchronized ConnectionConfig getInstance() {
        if (instance == null) {
            instance = new ConnectionConfig();
        }
        return instance;
    }

    /**
     * Additive rather than a reset: an entry absent from the file leaves the current in-memory
     * value untouched instead of restoring its default.
     */
    public synchronized void loadConfig() {
        Hashtable<String, Object> connectionConfig = load();
        logger.debug("Loaded connection config: {}", connectionConfig);
        String deviceName = (String) connectionConfig.get(DEVICE_NAME_CONFIG_KEY);
        if (StringUtils.isNotBlank(deviceName))
            setDeviceName(deviceName);

        String serverHostname = (String) connectionConfig.get(SERVER_HOSTNAME_CONFIG_KEY);
        if (StringUtils.isNotBlank(serverHostname))
            setServerHostname(serverHostname);

        // SSL
        String sslProtocolValue = (String) connectionConfig.get(SSL_PROTOCOL_KEY);
        if (StringUtils.isNotBlank(sslProtocolValue))
            setSslProtocol(sslProtocolValue);
        String trustedServerCertFingerprint = (String) connectionConfig.get(TRUSTED_SERVER_FINGERPRINT);
        if (StringUtils.isNotBlank(trustedServerCertFingerprint))
            setTrustedServerFingerprint(trustedServerCertFingerprint);

        // The port is written as an Integer by getPersistableConfig; any other stored type throws
        // ClassCastException here, outside the error handling inside load.
        if (connectionConfig.get(SERVER_PORT_CONFIG_KEY) != null)
            setServerPort((Integer) connectionConfig.get(SERVER_PORT_CONFIG_KEY));
    }

    /**
     * Holding the lock while building the table keeps the five values from mixing an old and a new
     * update; the getters re-enter the same lock.
     */
    public synchronized boolean save() {
        Hashtable<String, Object> connectionConfig = getPersistableConfig();
        logger.debug("Saving connection config: {}", connectionConfig);
        return save(connectionConfig);
    }

    /**
     * Example: hostname "host" with device name "  " gives true, because whitespace-only text
     * counts as blank.
     */
    public synchronized boolean needsConfiguration() {
        return StringUtils.isBlank(serverHostname) || StringUtils.isBlank(deviceName);
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public synchronized String getServerHostname() {
        return serverHostname;
    }

    public synchronized void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public synchronized int getServerPort() {
        return serverPort;
    }

    public synchronized void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public synchronized void setDeviceName(String name) {
        this.deviceName = name;
    }

    public synchronized String getSslProtocol() {
        return sslProtocol;
    }

    private synchronized void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public synchronized String getTrustedServerFingerprint() {
        return trustedServerFingerprint;
    }

    public synchronized void setTrustedServerFingerprint(String fingerprint) {
        this.trustedServerFingerprint = fingerprint;
    }

    public synchronized String toString() {
        return new ToStringBuilder(this)
                .append("device-name", deviceName)
                .append("server-hostname", serverHostname)
                .append("server-port", serverPort)
                .append("ssl-protocol", sslProtocol)
                .append("trusted-server-fingerprint", trustedServerFingerprint)
                .toString();
    }

    /**
     * Hashtable rejects null values, so a field set to null through a setter makes this throw
     * NullPointerException, which save does not catch.
     */
    private Hashtable<String, Object> getPersistableConfig() {
        Hashtable<String, Object> connectionConfig = new Hashtable<String, Object>(5);
        connectionConfig.put(DEVICE_NAME_CONFIG_KEY, this.getDeviceName());
        connectionConfig.put(SERVER_HOSTNAME_CONFIG_KEY, this.getServerHostname());
        connectionConfig.put(SERVER_PORT_CONFIG_KEY, this.getServerPort());
        connectionConfig.put(SSL_PROTOCOL_KEY, this.getSslProtocol());
        connectionConfig.put(TRUSTED_SERVER_FINGERPRINT, this.getTrustedServerFingerprint());

        return connectionConfig;
    }

    /**
     * Uses the same blank test that needsConfiguration applies to the device name.
     */
    public boolean hasDeviceName() {
        return StringUtils.isNotBlank(deviceName);
    }

}
