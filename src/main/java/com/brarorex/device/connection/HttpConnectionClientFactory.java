/*
 * Builds plain HTTP clients for a given host and port. Each client gets the platform's network
 * connection state, taken from the controller at the moment it is created.
 */
package com.brarorex.device.connection;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionClient;
import com.brarorex.device.network.ConnectionClientFactory;
import com.brarorex.device.network.HttpConnectionClient;
import com.brarorex.device.network.NetworkConnectionState;

public class HttpConnectionClientFactory implements ConnectionClientFactory {

    @Override
    public ConnectionClient create(String hostname, int port) {
        final NetworkConnectionState networkConnectionState = getNetworkConnectionState();
        return new HttpConnectionClient(hostname, port, networkConnectionState);
    }

    private NetworkConnectionState getNetworkConnectionState() {
        // Looked up on each create call rather than cached, so a change of platform state is
        // picked up by later clients.
        return Controller.getInstance().getPlatform().getNetworkConnectionState();
    }

}
