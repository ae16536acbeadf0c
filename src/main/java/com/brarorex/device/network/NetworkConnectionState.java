/*
 * Reports the device's host name, addresses and connectivity. ConnectionClient polls isConnected
 * before opening each connection.
 */
package com.brarorex.device.network;

import java.util.List;

/**
 * Provides information about the current connection.
 */
public interface NetworkConnectionState {

    public String getHostname();

    public String getIpAddress();

    public List<String> getIpAddresses();

    public String getMacAddress();

    public boolean isConnected();
}
