/*
 * Turns the client's connection test into a return value: any thrown Exception is returned, and
 * null means the test passed.
 */
package com.brarorex.device.pmitc;

public class PmitcConnectionTester {

    private final PmitcConnectionClient client;

    public PmitcConnectionTester(PmitcConnectionClient client) {
        this.client = client;
    }

    public Exception test() {
        try {
            client.testConnection();
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
