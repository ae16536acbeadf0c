/*
 * Assembles a ServerConnection for the configured host and port and chooses its client factory
 * once, at creation. HTTPS is used when the app runs in PMITC mode or when SslSupportVerifier
 * reports SSL on the port; plain HTTP is used otherwise.
 */
package com.brarorex.device.connection;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.device.network.ConnectionClientFactory;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.network.SslSupportVerifier;

public class ServerConnectionCreator {

    public ServerConnection create() {
        final ConnectionConfig connectionConfig = ConnectionConfig.getInstance();
        final NetworkConnectionState networkConnectionState = getNetworkConnectionState();
        return new ServerConnection(
                connectionConfig.getServerHostname(),
                connectionConfig.getServerPort(),
                createConnectionClientFactory(),
                networkConnectionState);

    }

    private ConnectionClientFactory createConnectionClientFactory() {
        // The || short-circuits, so PMITC mode never probes the port; in every other mode, each
        // create call runs the probe.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC || isSSLEnabledOnPort()) {
            return new HttpsConnectionClientFactory();
        }
        return new HttpConnectionClientFactory();
    }

    private NetworkConnectionState getNetworkConnectionState() {
        return Controller.getInstance().getPlatform().getNetworkConnectionState();
    }

    private boolean isSSLEnabledOnPort() {
        final ConnectionConfig connectionConfig = ConnectionConfig.getInstance();
        // Probes with the same hostname, port and SSL protocol the connection will use, plus a
        // fixed 15000 argument. A false result makes the connection use plain HTTP.
        return SslSupportVerifier.verify(
                connectionConfig.getServerHostname(),
                connectionConfig.getServerPort(),
                connectionConfig.getSslProtocol(),
                15000
        );
    }

}
