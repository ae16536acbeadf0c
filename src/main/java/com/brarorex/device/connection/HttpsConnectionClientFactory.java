/*
 * Builds HTTPS clients for a host and port. In PMITC app mode it creates a PmitcConnectionClient;
 * otherwise it creates a certificate-pinning client configured from ConnectionConfig. Both kinds
 * receive the platform's network connection state.
 */
package com.brarorex.device.connection;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.device.network.ConnectionClient;
import com.brarorex.device.network.ConnectionClientFactory;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.network.PinningTrustHttpsConnectionClient;
import com.brarorex.device.pmitc.PmitcConnectionClient;

public class HttpsConnectionClientFactory implements ConnectionClientFactory {

    @Override
    public ConnectionClient create(String hostname, int port) {

        final NetworkConnectionState networkConnectionState = getNetworkConnectionState();
        // The app mode is checked on every create, not fixed when the factory is built.
        if (isPmitc()) {
            return new PmitcConnectionClient(hostname, port, networkConnectionState);

        } else {
            final ConnectionConfig connectionConfig = ConnectionConfig.getInstance();
            String sslProtocol = connectionConfig.getSslProtocol();
            String trustedServerFingerprint = connectionConfig.getTrustedServerFingerprint();
            // The SSL protocol and trusted fingerprint are read from ConnectionConfig at each
            // create, with the fixed "SHA1" argument passed before the fingerprint.
            return new PinningTrustHttpsConnectionClient(hostname, port, sslProtocol, "SHA1", trustedServerFingerprint, networkConnectionState);
        }

    }

    private boolean isPmitc() {
        return Controller.getInstance().getAppMode() == AppMode.PMITC;
    }

    private NetworkConnectionState getNetworkConnectionState() {
        return Controller.getInstance().getPlatform().getNetworkConnectionState();
    }

}
