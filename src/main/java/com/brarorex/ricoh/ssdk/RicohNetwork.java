/*
 * Reports the device's network identity from values fixed at construction, and answers
 * connectivity by asking Android's ConnectivityManager on each call.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brarorex.device.network.NetworkConnectionState;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's network as reported by the device; connectivity comes from Android.
 */
class RicohNetwork implements NetworkConnectionState {
    private final Context context;
    private final String ipv4Address;
    private final String ipv6Address;
    private final String hostname;
    private final String macAddress;

    RicohNetwork(Context context, String ipv4Address, String ipv6Address, String hostname, String macAddress) {
        this.context = context;
        this.ipv4Address = ipv4Address;
        this.ipv6Address = ipv6Address;
        this.hostname = hostname;
        this.macAddress = macAddress;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    /**
     * The IPv4 address, or the IPv6 address when the device has no IPv4 address.
     */
    @Override
    public String getIpAddress() {
        // Blank counts as missing: an IPv4 address that is null, empty or only spaces falls back
        // to the IPv6 value, which is returned as is even if it is blank too.
        return StringUtils.isNotBlank(ipv4Address) ? ipv4Address : ipv6Address;
    }

    @Override
    public List<String> getIpAddresses() {
        // IPv4 first, then IPv6, leaving out blank ones; the list is empty when neither is set.
        List<String> addresses = new ArrayList<>();
        if (StringUtils.isNotBlank(ipv4Address)) {
            addresses.add(ipv4Address);
        }
        if (StringUtils.isNotBlank(ipv6Address)) {
            addresses.add(ipv6Address);
        }
        return addresses;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean isConnected() {
        // Not cached: each call reads the active network again, and a missing service or no active
        // network gives false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
